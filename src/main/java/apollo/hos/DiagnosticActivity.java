/*
 * Runs a device self-check screen: a background task repeatedly samples the latest engine readings
 * from BluetoothService along with tablet battery, storage, GPS, firmware, VIN and Bluetooth link
 * state. It paints each result as passed (green) or failure/missing (red). LiveData observers
 * created in onCreate feed new speed, odometer, RPM and engine-hour readings into the same update
 * methods between passes. Most update methods set a per-check flag, and updateOtherFeatures
 * combines those flags into diagOk, which ends the task's loop early. onResume starts the task and
 * onStop cancels it; Continue then routes to login, the unidentified or carrier-edit event lists,
 * or the main screen.
 */
package apollo.hos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import bussinessLogic.EventBL;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ecm.connection.BluetoothConnectionManager;
import ecm.connection.ConnectionManager;
import ecm.data.ECMDoubleValue;

import java.text.SimpleDateFormat;
import java.util.Locale;

import modelClasses.Driver;
import modelClasses.GPSLocation;

import helios.hos.ui.activity.VsDevicesListActivity;
import helios.hos.ui.activity.VsMainActivity;

import services.BluetoothService;
import services.GPSService;

import utils.Core;
import utils.MyActivity;
import utils.MySingleton;
import utils.Utils;

public class DiagnosticActivity extends MyActivity {

	private Button btnTest, btnContinue;

	private ProgressDialog dialog;
	/**
	 * Written on the UI thread by updateOtherFeatures and read by TaskControl's background loop;
	 * it is reset to false by doDiagnostic and by the Test button so that a new run does not stop
	 * at once.
	 */
	private boolean diagOk = false; // devices performance good or not
	/**
	 * Shared formatter for reading timestamps: 12-hour clock with AM/PM and time zone, in US
	 * locale.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a (z)", Locale.US);

	private TaskControl taskControl = null;
	private TextView tvLocationAvailability, tvStorageSpace, tvBatteryLevel,
			tvBluetooth, tvEngineData, tvRpm, tvOdometer, tvSpeed,
			tvEngineHours, tvFirmware, tvVin, tvBluetoothLabel;

	/**
	 * Filled from the "login" extra in onCreate; goToNextActivity uses it to choose between going
	 * straight to the main screen and checking pending events.
	 */
	private Boolean isFromLogin = false; // Started diagnostic from login
	private String origin;

	/**
	 * Set only when a fresh odometer reading arrives, and stored as the raw value, not the
	 * unit-converted one; the ATBS branch of updateLastEngineHours derives engine hours from it.
	 */
	public ECMDoubleValue odo = null; // to extrapolate engine hours if needed
	/**
	 * All start false. The shown code only ever sets the per-check flags to true, while
	 * engineDataOk is recomputed on every updateEngineState call, so a check that passes once
	 * stays passed for this activity instance.
	 */
	public boolean engineDataOk, rpmOk=false,
			odometerOk=false, speedOk=false, engHoursOk=false, locationOk=false,
			storageOk=false, batteryOk=false, btConnectionOk=false;
	/**
	 * Set by updateBluetoothConnection; updateOtherFeatures uses whether it is null to decide if
	 * engine data is required.
	 */
	public BluetoothDevice device = null;

    /**
     * Observers bound to this activity's lifecycle, so readings are delivered on the main thread
     * only while the screen is active. They stamp each reading with the current time in seconds,
     * the same scale the update methods use.
     */
    private void CreateObservers(){
        // observer section
        BluetoothService.getLastSpeedObserver().observe(this, new Observer<ECMDoubleValue>() {
            @Override
            public void onChanged(ECMDoubleValue ecmDoubleValue) {
                if (ecmDoubleValue == null) return;

                updateLastSpeed(ecmDoubleValue, System.currentTimeMillis()/1000);
                // Only speed updates also refresh battery, storage, GPS, firmware, VIN and
                // Bluetooth, and so recompute diagOk.
                updateOtherFeatures();
                updateEngineState();
            }
        });

        BluetoothService.getLastOdometerObserver().observe(this, new Observer<ECMDoubleValue>() {
            @Override
            public void onChanged(ECMDoubleValue ecmDoubleValue) {
                if (ecmDoubleValue == null) return;

                updateLastOdometer(ecmDoubleValue, System.currentTimeMillis()/1000);
                updateEngineState();
            }
        });

        BluetoothService.getLastRPMObserver().observe(this, new Observer<ECMDoubleValue>() {
            @Override
            public void onChanged(ECMDoubleValue ecmDoubleValue) {
                if (ecmDoubleValue == null) return;

                updateLastRPM(ecmDoubleValue, System.currentTimeMillis()/1000);
                updateEngineState();
            }
        });

        BluetoothService.getLastTotalEngineObserver().observe(this, new Observer<ECMDoubleValue>() {
            @Override
            public void onChanged(ECMDoubleValue ecmDoubleValue) {
                if (ecmDoubleValue == null) return;

                updateLastEngineHours(ecmDoubleValue, System.currentTimeMillis()/1000);
                updateEngineState();
            }
        });
    }


	private void LoadingEvent() {

		this.btnTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing diagOk first keeps the new task from exiting on its first pass because
				// of an earlier success.
				diagOk = false;
				cleanUI();
				taskControl = new TaskControl(
						DiagnosticActivity.this
								.getString(R.string.doing_automatic_diagnostic));
				taskControl.execute(0);
				// Continue is enabled at once here, unlike onResume, which keeps it disabled until
				// the run ends.
				btnContinue.setEnabled(true);
			}
		});

		this.btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving the screen requires the GPS provider; otherwise the location row is
				// forced to failure and Continue stays disabled until the next run finishes and
				// onPostExecute enables it again.
				if(Utils.IsGPSProviderEnabled() ) {
                    goToNextActivity();
                }
                else { //GPS provider not available
                    Toast.makeText(DiagnosticActivity.this, getString(R.string.enable_gps_provider), Toast.LENGTH_LONG).show();
                    tvLocationAvailability.setText(R.string.failure);
                    tvLocationAvailability.setTextColor(Color.RED);
                    btnContinue.setEnabled(false);
                }
			}
		});
	}

	private void LoadingUI() {
		this.tvLocationAvailability = findViewById(R.id.tvLocationAvailavility);
		this.tvStorageSpace = findViewById(R.id.tvStorageSpace);
		this.tvBatteryLevel = findViewById(R.id.tvBatteryLevel);
		this.tvBluetooth = findViewById(R.id.tvBluetooth);
		this.tvEngineData = findViewById(R.id.tvEngineData);
		this.tvRpm = findViewById(R.id.tvRPM);
		this.tvOdometer = findViewById(R.id.tvOdometer);
		this.tvSpeed = findViewById(R.id.tvSpeed);
		this.tvEngineHours = findViewById(R.id.tvEngineHours);
		this.tvFirmware = findViewById(R.id.tvFirmware);
		this.btnTest = findViewById(R.id.btnTest);
		this.btnContinue = findViewById(R.id.btnContinue);
		// Label of the Bluetooth row, hidden together with tvBluetooth when Bluetooth is not
		// configured.
		this.tvBluetoothLabel = findViewById(R.id.textView4);
		this.tvVin = findViewById(R.id.tvVin);
	}

    /**
     * Clean UI elements
     */
	private void cleanUI() {
		this.tvLocationAvailability.setText("");
		this.tvStorageSpace.setText("");
		this.tvBatteryLevel.setText("");
		this.tvBluetooth.setText("");
		this.tvEngineData.setText("");
		this.tvRpm.setText("");
		this.tvOdometer.setText("");
		this.tvSpeed.setText("");
		this.tvEngineHours.setText("");
		this.tvFirmware.setText("");
		this.tvVin.setText("");
	}

	/**
     * Permitir realizar una rutina de diagnosticos sobre el dispositivo.
     */
	@SuppressLint("SetTextI18n")
    private void doDiagnostic() {
		// Called from the background thread. The checks themselves are posted to the UI thread, so
		// the diagOk they produce is only seen on the loop's next pass, after the 5-second sleep.
		this.diagOk = false;
		try {

			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// All four engine readings are judged against this same instant, in seconds.
					long timeNow = System.currentTimeMillis()/1000;
					ECMDoubleValue value = BluetoothService.getLastRPMValue();
					updateLastRPM(value,timeNow);

					value = BluetoothService.getLastOdometerValue();
					updateLastOdometer(value, timeNow);

					value = BluetoothService.getLastSpeed();
					updateLastSpeed(value, timeNow);

					value = BluetoothService.getLastTotalEngineHoursValue();
					updateLastEngineHours(value, timeNow);

					// Must run before updateOtherFeatures, which reads engineDataOk to compute
					// diagOk.
					updateEngineState();
					updateOtherFeatures();
				}
			});
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());

		}
	}

	/**
     * Navegar al siguiente nodo
     */
	private void goToNextActivity() {
		Driver driver = MySingleton.getInstance().getActiveDriver();
		// With no active driver, the user must acknowledge the dialog before going to login; this
		// activity finishes in the click handler, not in the branch below.
		if (driver == null) { // if there is no active driver => go to the login
			// activity, from diagnostic
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
					.setTitle("")
					.setMessage(
							getString(R.string.device_ready))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
                                                    int id) {
									dialog.dismiss();
									Bundle bundle = new Bundle();
									bundle.putString("origin", "diagnostic");
									Intent intent = new Intent(
											DiagnosticActivity.this,
											LoginActivity.class);
									intent.putExtras(bundle);
									startActivity(intent);
									finish();
								}
							});
			builder.create().show();

		} else //There is active driver
					{
		    	// Example: origin "devices_list" with login false goes straight to the main
		    	// screen. With no extras, origin stays null, so the code falls to the
		    	// pending-event checks below.
		    	if (!this.isFromLogin && ("principal".equals(this.origin) || "vehicle_profile".equals(this.origin) || "devices_list".equals(this.origin))) {
		            Intent intent = new Intent(this, VsMainActivity.class);
		            startActivity(intent);
				}
				else { // Just logged-in or coming from another screen
					// Unidentified events take precedence over carrier-edit events; the main
					// screen opens only when there are neither.
					if ( EventBL.GetUnidentifiedEvents( driver.getHosDriverId() ).size()>0) {
						Intent intent = new Intent(this, UnidentifiedListActivity.class);
						startActivity(intent);
					}
					else if ( EventBL.GetCarrierEditEvents( driver.getHosDriverId() ).size()>0){
						Intent intent = new Intent(this, CarrierEditListActivity.class);
						startActivity(intent);
					}
					else{
						Intent intent = new Intent(this, VsMainActivity.class);
						startActivity(intent);
					}
				}
				finish();
			}
	}


	/**
	 * Actualizar el nivel de bateria del tablet.
	 */
	@SuppressLint("SetTextI18n")
	private void updateBatteryLevel() {
		try
		{
			int level = Utils.BatteryLevel();
			// Example: a level of 14 fails and 15 passes; only a pass sets batteryOk.
			if (level < 15) {
				tvBatteryLevel.setText(getString(R.string.failure));
				tvBatteryLevel.setTextColor(Color.RED);
			} else {
				tvBatteryLevel.setText(getString(R.string.passed));
				tvBatteryLevel.setTextColor(Color.rgb(0, 153, 0));
				batteryOk = true;
			}
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

	}

	/**
	 * Actualizar el nivel del bluetooth del dispositivo, para saber si tiene acceso a perifericos externos.
	 */
	@SuppressLint("SetTextI18n")
	private void updateBluetoothConnection() {
		// Without a Bluetooth configuration, the Bluetooth row is hidden and btConnectionOk is
		// left untouched.
		if (!Utils.isBluetoothConfig()) {
			tvBluetooth.setVisibility(View.GONE);
			tvBluetoothLabel.setVisibility(View.GONE);
		} else {
			device = BluetoothConnectionManager.getInstance().getDevice();

			// Because of short-circuit evaluation, btConnectionOk is assigned only when a device
			// exists; with a null device it keeps its previous value.
			if (device != null && (btConnectionOk = BluetoothConnectionManager.getInstance().isDeviceConnected())){

				tvBluetooth.setText(getString(R.string.passed));
				this.tvBluetooth.setTextColor(Color.rgb(0, 153, 0));
			} else {

				tvBluetooth.setText(getString(R.string.failure));
				this.tvBluetooth.setTextColor(Color.RED);
			}
		}
	}

	/**
	 * Actualizar el nivel del motor.
	 */
	@SuppressLint("SetTextI18n")
    private void updateEngineState() {
		try {
			// Engine data passes only when all four readings have been fresh at some point.
			engineDataOk = (rpmOk && odometerOk && speedOk && engHoursOk);
			if (engineDataOk) {
				tvEngineData.setText(getString(R.string.passed));
				tvEngineData.setTextColor(Color.rgb(0, 153, 0));
			} else {
				tvEngineData.setText(getString(R.string.failure));
				tvEngineData.setTextColor(Color.RED);
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}
	}

	/**
	 * Obtener la version del firmware.
	 */
	@SuppressLint("SetTextI18n")
	private void updateFirmware() {
		try {
			String version = ConnectionManager.getInstance().getFirmwareVersion();
			// An empty version shows "not available". A null version makes length() throw, which
			// the catch logs, leaving the label as it was.
			if (version.length() == 0) {
				version = getString(R.string.not_available);
			}
			this.tvFirmware.setText(version);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

	}

	/**
	 * Obtener las horas de motor del dispositivo.
	 * @param value Horas totales del motor, obtenidas desde el dispositivo.
	 * @param timenow Hora actual de la ejecución.
	 */
	@SuppressLint("SetTextI18n")
    private void updateLastEngineHours(ECMDoubleValue value, long timenow) {
		try {

			// A missing reading or a non-positive timestamp counts as no data.
			if (value == null || value.getTimestamp().getTime() <= 0) {
				// Special case for ATBS, which does not provide the engine hours value; it
				// needs to be extrapolated from the odometer value
				if (Core.BTDeviceType.ATBS
						== ConnectionManager.getInstance().getDeviceType("") && odo != null) {
					// Example: a stored odometer of 3000 shows 3000/30, that is 100 hours, with
					// the odometer's timestamp. The ATBS path has no freshness test of its own,
					// relying on odo having been fresh when stored.
					String strValue = dateFormat.format(odo.getTimestamp().getTime()) + " - "
							+ (odo.getValue()/30) + " " + (getString(R.string.hours));
					this.tvEngineHours.setText(strValue);
					this.tvEngineHours.setTextColor(Color.rgb(0, 153, 0));
					engHoursOk = true;
				} else {
					this.tvEngineHours.setText(getString(R.string.missing));
					this.tvEngineHours.setTextColor(Color.RED);
				}
			} else { // The engine hours value was normal
				this.tvEngineHours.setText(dateFormat.format(value.getTimestamp().getTime()) + " - "
						+ value.getValue() + " " + (getString(R.string.hours)));
				// Fresh means the reading's timestamp in seconds is later than now minus 120.
				// Example: with now = 1000, a reading at 900 passes, while one at 880 or earlier
				// fails.
				if (timenow - 120 < value.getTimestamp().getTime() / 1000) {
					this.tvEngineHours.setTextColor(Color.rgb(0, 153, 0));
					engHoursOk = true;
				} else {
					// A stale reading overwrites the value shown just above with "missing".
					this.tvEngineHours.setText(getString(R.string.missing));
					this.tvEngineHours.setTextColor(Color.RED);
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

	}

	/**
	 * Actualizar el odometro del dispositivo (millas o kilómetros)
	 * @param odo Odometro medido por el equipo,
	 * @param timenow hora actual de la ejecución.
	 */
	@SuppressLint("SetTextI18n")
    private void updateLastOdometer(ECMDoubleValue odo, long timenow) {
		try {
			if (odo == null || odo.getTimestamp().getTime() <= 0) {
				this.tvOdometer.setText(getString(R.string.missing));
				this.tvOdometer.setTextColor(Color.RED);
			} else {
				Driver activeDriver = MySingleton.getInstance().getActiveDriver();
				String unit = (getString(R.string.miles));
				// The distance is truncated to an int; distance unit code 2 switches both the
				// label and the number to kilometers.
				int distance = (int) odo.getValue();
				if (activeDriver != null
						&& activeDriver.getDistanceUnitCode() == 2) {
					unit = (getString(R.string.kilometers));
					distance = (int) Utils.ConvertMilesToKm(odo.getValue());
				}

				// Same 120-second freshness window as the other engine readings.
				if (timenow - 120 < odo.getTimestamp().getTime() / 1000) {
					String strValue = dateFormat.format(odo.getTimestamp().getTime()) + " - "
							+ distance + " " + unit;
					this.tvOdometer.setText(strValue);
					this.tvOdometer.setTextColor(Color.rgb(0, 153, 0));
					this.odometerOk = true;
					// Only a fresh reading is kept for the ATBS engine-hour extrapolation.
					this.odo = odo;
				} else {
					this.tvOdometer.setText(getString(R.string.missing));
					this.tvOdometer.setTextColor(Color.RED);
				}

			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

	}

	/**
	 * Actualizar las rotaciones por minuto del motor. RPM
	 * @param value RPM medidos por el motor
	 * @param timenow Hora actual de ejecución.
	 */
	@SuppressLint("SetTextI18n")
    private void updateLastRPM(ECMDoubleValue value, long timenow) {

		try {
			if (value == null || value.getTimestamp().getTime() <= 0) {
				this.tvRpm.setText(getString(R.string.missing));
				this.tvRpm.setTextColor(Color.RED);
			} else {
				this.tvRpm.setText(dateFormat.format(value.getTimestamp().getTime()) + " - "
						+ (int) value.getValue());
				if (timenow - 120 < value.getTimestamp().getTime() / 1000) {
					this.tvRpm.setTextColor(Color.rgb(0, 153, 0));
					this.rpmOk = true;
				} else {
					this.tvRpm.setText(getString(R.string.missing));
					this.tvRpm.setTextColor(Color.RED);
				}

			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

	}

	/**
	 * Actualizar la velocidad del vehiculo (MPH o KM/H)
	 * @param value Velocidad del vehiculo
	 * @param timenow Hora actual de ejecución.
	 */
	@SuppressLint("SetTextI18n")
    private void updateLastSpeed(ECMDoubleValue value, long timenow) {
		try {
			if (value == null || value.getTimestamp().getTime() <= 0) {
				this.tvSpeed.setText(getString(R.string.missing));
				this.tvSpeed.setTextColor(Color.RED);
			} else {
				Driver activeDriver = MySingleton.getInstance().getActiveDriver();
				String unit = (getString(R.string.mph));
				int speed = (int) value.getValue();
				if (activeDriver != null
						&& activeDriver.getDistanceUnitCode() == 2) {
					unit = (getString(R.string.kmh));
					// The speed is converted with the miles-to-km helper, so a reading of 60 in
					// mph becomes about 96 km/h after truncation.
					speed = (int) Utils.ConvertMilesToKm(value.getValue());
				}

				if (timenow - 120 < value.getTimestamp().getTime() / 1000) {
					String strValue = dateFormat.format(value.getTimestamp().getTime()) + " - "
							+ speed + " " + unit;
					this.tvSpeed.setText(strValue);
					this.tvSpeed.setTextColor(Color.rgb(0, 153, 0));
					this.speedOk = true;
				} else {
					this.tvSpeed.setText(getString(R.string.missing));
					this.tvSpeed.setTextColor(Color.RED);
				}

			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

	}

	/**
	 * Actualizar la disponibilidad del GPS sobre el dispositivo.
	 */
	@SuppressLint("SetTextI18n")
    private void updateLocation() {
		try {

			GPSLocation location = GPSService.getGpsLocation();
			if (!Utils.IsGPSProviderEnabled()) {
				tvLocationAvailability.setText(getString(R.string.failure));
				tvLocationAvailability.setTextColor(Color.RED);
			} else if (location == null || location.getLongitude() == 0) {
				tvLocationAvailability.setText(getString(R.string.failure));
				tvLocationAvailability.setTextColor(Color.RED);
			} else {
				tvLocationAvailability.setText(getString(R.string.passed));
				tvLocationAvailability.setTextColor(Color.rgb(0, 153, 0));
				locationOk = true;
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

	}

	/**
	 * Actualizar otras caracteristicas que posee el dispositivo.
	 */
	private void updateOtherFeatures() {
		updateBatteryLevel();
		updateStorageSpace();
		updateLocation();
		updateFirmware();
		updateVin();
		updateBluetoothConnection();

		// Engine data is required unless Bluetooth is configured and no device is present.
		// Example: configured with a null device gives true even when engineDataOk is false. Not
		// configured, or configured with a device, needs engineDataOk. btConnectionOk plays no
		// part here.
		boolean bluetoothEngineDataOk = (!Utils.isBluetoothConfig() && engineDataOk)
                || (Utils.isBluetoothConfig() && device == null)
                || (Utils.isBluetoothConfig() && device != null && engineDataOk);

        // diagOk ending true is what lets TaskControl's loop stop before all 10 passes.
        diagOk = (locationOk && storageOk && batteryOk && bluetoothEngineDataOk);
	}

	/**
	 * Actualizar el espacio de almacenamiento del dispositivo.
	 */
	@SuppressLint("SetTextI18n")
    private void updateStorageSpace() {
		try {
			// Any value from Utils.StorageAvailable() below 1024 fails; only a pass sets
			// storageOk.
			if (Utils.StorageAvailable() < 1024) {
				tvStorageSpace.setText(getString(R.string.failure));
				tvStorageSpace.setTextColor(Color.RED);
			} else {
				tvStorageSpace.setText(getString(R.string.passed));
				tvStorageSpace.setTextColor(Color.rgb(0, 153, 0));
				storageOk = true;
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

	}

	/**
	 * Resets the VIN row to grey "not available" on each call. It shows the last VIN in green only
	 * when it is non-empty and passes Utils.validateVin. It sets no flag and does not affect
	 * diagOk.
	 */
	@SuppressLint("SetTextI18n")
	private void updateVin() {

		try {
			String nonAvailable = getString(R.string.not_available);

			this.tvVin.setTextColor(Color.GRAY);
			this.tvVin.setText(nonAvailable);


			if (BluetoothService.getLastVINValue() != null
					&& BluetoothService.getLastVINValue().getValue() != null
					&& BluetoothService.getLastVINValue().getValue().length() > 0) {

				String vinVal = BluetoothService.getLastVINValue().getValue();
				if (Utils.validateVin(vinVal)) {
					this.tvVin.setText(vinVal);
					this.tvVin.setTextColor(Color.rgb(0, 153, 0));
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

	}

	/**
	 * Proceso para controlar las tareas en segundo plano de manera individual.
	 */
	public class TaskControl extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Holds the integer passed to execute, and is handed back unchanged as the task's result.
		 */
		private int action = 0;

		/**
		 * Construccion del proceso de control.
		 * @param message Mensaje a mostrar en el diálogo de progreso.
		 */
		public TaskControl(String message) {
			// Each new task replaces the activity's shared dialog field, so onPause and
			// onPostExecute act on the most recent task's dialog.
			dialog = new ProgressDialog(DiagnosticActivity.this);
			dialog.setMessage(getString(R.string.getting_location));
			if (message != null && message.length() > 0)
				dialog.setMessage(message);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);

		}

		@Override
		public Integer doInBackground(Integer... params) {

			int counter = 0;
			// Callers always pass 0, so params[0] is always present.
			action = params[0];
			try {
				// The loop runs at most 10 passes, about 50 seconds in all. It stops early once a
				// pass leaves diagOk true or the task is cancelled.
				while (counter < 10 && !isCancelled()) {
					// diagOk is checked before each pass, so a success from the previous pass's
					// posted checks ends the loop without another sleep.
					if (diagOk) {
						break;
					}
					doDiagnostic();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {

						// An interrupt, as from cancel(true), is only printed; the loop then sees
						// isCancelled() and stops.
						e1.printStackTrace();
					}
					counter++;
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().log(e.getMessage());
			}
			// Reached after 10 passes, an early success, or cancellation.
			return action;
		}

		/**
		 * Cerrar la ventana de proceso.
		 */
		@Override
		public void onPostExecute(Integer result) {

			// The dialog may already be null or dismissed after onPause.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Continue becomes usable once a run finishes, whether or not diagOk is true.
			btnContinue.setEnabled(true);
		}

		/**
		 * Mostrar la ventana de proceso.
		 */
		@Override
		public void onPreExecute() {
			// Keeps the screen awake while the diagnostic runs.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			dialog.show();

		}

	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostic);

		// Without extras, origin stays null and isFromLogin false; with extras, a missing "origin"
		// defaults to "principal".
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			this.origin = extras.getString("origin", "principal");
			this.isFromLogin = extras.getBoolean("login", false);
		}

		LoadingUI();
		LoadingEvent();

        // Observers are registered once here, while onResume starts a new diagnostic run each
        // time.
        CreateObservers();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The devices menu exists only when Bluetooth is configured; otherwise the bar is empty
        // but true is still returned.
        if (Utils.isBluetoothConfig())
            inflater.inflate(R.menu.diagnostic, menu);
        return true;
    }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 int id = item.getItemId();
		 // Opens the device list tagged with origin "diagnostic" and finishes this screen.
		 if (id == R.id.DevicesMenu) {
			 Intent intent = new Intent(this, VsDevicesListActivity.class);
			 intent.putExtra("origin", "diagnostic");
			 startActivity(intent);
			 finish();
		 }
		 return true;
	 }

	/**
	 * The back button is ignored, so the screen can only be left through Continue, the device menu
	 * or the login dialog.
	 */
	@Override
	public void onBackPressed() {
		// Nothing
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dropped on pause; onResume then creates a fresh one through the new
		// TaskControl.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts a new diagnostic run, with Continue disabled until that run finishes.
		// A run still going from before the pause gives way to it.
		btnContinue.setEnabled(false);
		if (taskControl != null)
			taskControl.cancel(true);
		taskControl = new TaskControl(
				DiagnosticActivity.this.getString(R.string.doing_automatic_diagnostic));
		taskControl.execute(0);
	}

	@Override
	public void onStop() {
		// Stopping cancels the running task and clears the reference, so no loop keeps posting UI
		// updates while the screen is not visible.
		if (taskControl != null) {
			taskControl.cancel(true);
			taskControl = null;
		}
		super.onStop();
	}

}
