/*
 * Runs one of three server operations off the main thread and collects the outcome in one
 * LoginTaskResponse; the action code in the LoginRequest picks the operation. A login resets
 * movement tracking and sends device and last-asset details to one of two login calls. It then
 * copies driver, client, shipment, home base and asset data into the result. An ELD configuration
 * request downloads this device's events, replaces the local ones, marks the ELD configured and
 * rebuilds its diagnostic and malfunction schedules. A server-config request hands its result to
 * the config delegate, while onPostExecute passes the other two to the listener, so both must be
 * set before running.
 */
package tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import apollo.hos.R;

import bussinessLogic.AssetBL;
import bussinessLogic.EldBL;
import bussinessLogic.EventBL;
import bussinessLogic.HeaderBL;
import bussinessLogic.MovementSnapshotBL;
import bussinessLogic.ScheduleBL;

import interfaces.IDelegateGetServerConfig;
import interfaces.IDelegateLoginTaskControl;

import java.util.List;

import modelClasses.Asset;
import modelClasses.ELD;
import modelClasses.Schedule;
import modelClasses.event.Event;
import modelClasses.requests.AppLoginRequest;
import modelClasses.requests.LoginRequest;
import modelClasses.responses.EventsResponse;
import modelClasses.responses.LoginResponse;
import modelClasses.responses.LoginTaskResponse;

import services.BluetoothService;

import utils.Core;
import utils.LocaleManager;
import utils.MyApplication;
import utils.MySingleton;
import utils.Utils;

import webServices.WebServiceControl;

public class LoginTaskController extends AsyncTaskExecutorService<LoginRequest, Void, LoginTaskResponse>{

    /**
     * Compared with request.getAction(); any other value matches no branch, and the response comes
     * back with only action and successful=false set by this method.
     */
    private static final int LOGIN_REQUEST = 2;
    private static final int CONFIG_ELD_REQUEST = 3;
    private static final int CONFIG_SERVER = 4;

    /**
     * Receives login and ELD configuration results in onPostExecute; if it is left null, those
     * results reach no one.
     */
    private IDelegateLoginTaskControl listener;
    /**
     * Passed to WebServiceControl.GetServerConfig on CONFIG_SERVER runs; those results are never
     * given to listener.
     */
    private IDelegateGetServerConfig delegateGetServerConfig;

    /**
     * Created once per controller and filled in place, so on a second run any field the branch
     * does not set keeps the earlier run's value.
     */
    private LoginTaskResponse loginTaskResponse = new LoginTaskResponse();
    /**
     * Kept as a field because the ELD configuration branch reads it for its code: that code is the
     * last login response's code on this instance, or 0 if no login returned one.
     */
    private LoginResponse response = null;


    @Override
    public LoginTaskResponse doInBackground(LoginRequest request) {

        int action = request.getAction();

        // Only the ELD branch ever sets this true; a login reports its outcome through code and
        // message instead.
        loginTaskResponse.setAction(action);
        loginTaskResponse.setSuccessful(false);

        if(action == LOGIN_REQUEST) {

            //PERMITE LA SOBREESCRITURA DEL ULTIMO PROCESO GUARDADO DE MEDICION DE DISTANCIA
            MovementSnapshotBL.resetProcess(MySingleton.getInstance().getMovementProcess());
            // Speed checking is switched off before logging in, and nothing in this class switches
            // it back on.
            BluetoothService.canCheckSpeed = false;

        }

        // Unlike login, this request carries no device token, sender id or asset data, and nothing
        // from the server is copied into loginTaskResponse here.
        if (action == CONFIG_SERVER) {

            String hosUsername = request.getHosUsername();
            String password = request.getPassword();

            AppLoginRequest appLoginRequest = new AppLoginRequest();
            appLoginRequest.setHOSUserName(hosUsername);
            appLoginRequest.setPassword(password);
            appLoginRequest.setMobileId(MySingleton.getInstance().getMobileId());
            appLoginRequest.setAndroidSDKVersion(Build.VERSION.SDK_INT);
            appLoginRequest.setLanguage(LocaleManager.getLanguage());
            appLoginRequest.setAppVersion(Utils.GetVersionCode());
            appLoginRequest.setPackageName(MyApplication.GetAppContext().getPackageName());

            WebServiceControl.GetServerConfig(appLoginRequest, delegateGetServerConfig);

        } else {

            if(action == LOGIN_REQUEST){

                String hosUsername = request.getHosUsername();
                String password = request.getPassword();

                // The device token is read from the private TOKEN preferences under the key token.
                SharedPreferences preferences = MyApplication.GetAppContext().getSharedPreferences("TOKEN", Context.MODE_PRIVATE);

                String token = preferences.getString("token", "");

                // The newest stored asset supplies the home base id and timestamp for the request;
                // with no stored asset both go out as 0.
                Asset lastAsset = AssetBL.GetLastAssets();

                AppLoginRequest appLoginRequest = new AppLoginRequest();
                appLoginRequest.setHOSUserName(hosUsername);
                appLoginRequest.setPassword(password);
                appLoginRequest.setMobileId(MySingleton.getInstance().getMobileId());
                appLoginRequest.setDeviceToken(token);
                appLoginRequest.setAndroidSDKVersion(Build.VERSION.SDK_INT);
                appLoginRequest.setFirebaseSenderId("YOUR_FIREBASE_SENDER_ID");
                appLoginRequest.setHOSHomeBaseId(0);
                appLoginRequest.setHOSHomeBaseIdAsset((lastAsset != null ? lastAsset.getHosHomeBaseId() : 0));
                appLoginRequest.setLastModifiedAssetTimestamp((lastAsset != null ? lastAsset.getTimestamp() : 0L));
                appLoginRequest.setLanguage(LocaleManager.getLanguage());
                appLoginRequest.setAppVersion(Utils.GetVersionCode());
                appLoginRequest.setPackageName(MyApplication.GetAppContext().getPackageName());
                appLoginRequest.setHOSAccountId(0);

                // DVIR configurations use LogInDVIR and all others LogInCanada, with the same
                // request; a null result is handled below.
                response = Utils.isDVIRConfig() ? WebServiceControl.LogInDVIR(appLoginRequest) : WebServiceControl.LogInCanada(appLoginRequest);

                // Preset so that a null response leaves code 0 and an empty message.
                loginTaskResponse.setCode(0);
                loginTaskResponse.setMessage("");

                if(response != null) {

                    loginTaskResponse.setHosDriverResponse(response.getHosDriver());
                    loginTaskResponse.setHosClients(response.getHosClients());
                    loginTaskResponse.setShipments(response.getShipments());
                    loginTaskResponse.setHomeBases(response.getHomeBases());
                    loginTaskResponse.setCode(response.getCode());
                    loginTaskResponse.setMessage(response.getMessage());

                    // Only a positive server code is checked further; zero or negative codes keep
                    // the server's message and get no assets.
                    if(loginTaskResponse.getCode() > 0) {

                        // A positive code with no driver, or with driver id 0, is lowered to code
                        // 0 with driver_data_error, so a success code always comes with a driver
                        // id.
                        if(loginTaskResponse.getHosDriverResponse() != null && loginTaskResponse.getHosDriverResponse().getHosDriverId() != 0) {

                            // Server assets are used when the list is non-empty; otherwise the
                            // stored assets for the driver's home base are used. For example, an
                            // empty list with home base 5 leads to
                            // AssetBL.GetAssetsByHosHomeBaseId(5).
                            if(response.getAssets() != null && response.getAssets().size() > 0)
                                loginTaskResponse.setAssets(response.getAssets());
                            else if (response.getHosDriver() != null)
                                loginTaskResponse.setAssets(AssetBL.GetAssetsByHosHomeBaseId(response.getHosDriver().getHomeBaseId()));


                        }else{

                            loginTaskResponse.setCode(0);//Codigo global de error
                            loginTaskResponse.setMessage(MyApplication.GetAppContext().getString(R.string.driver_data_error));

                        }
                    }
                }

            }else if (action == CONFIG_ELD_REQUEST) {

                // Failure message used when the download returns no response or no event list.
                String message = MyApplication.GetAppContext().getString(R.string.downloading_eld_events_error);

                EventsResponse eventsResponse = WebServiceControl.GetEventsByELD(MySingleton.getInstance().getMobileId());

                if(eventsResponse != null) {

                    List<Event> events = eventsResponse.getEvents();

                    // A null list fails the request, but an empty list succeeds: local events and
                    // headers are still cleared and the ELD is still marked configured.
                    if(events != null) {

                        // Existing events and headers are deleted first, so after the loop the
                        // stored events are exactly the downloaded ones.
                        EventBL.DeleteAllEvents();
                        HeaderBL.DeleteAllHeaders();

                        for(Event event : events){
                            EventBL.AddEvent(event);
                        }

                        loginTaskResponse.setSuccessful(true);

                        // The singleton's ELD is reused when present, otherwise a new one is made;
                        // either way it is saved as configured with the server's last sequence id.
                        ELD eld = MySingleton.getInstance().getEld();

                        if(eld == null) eld = new ELD();

                        eld.setConfigured(1);
                        eld.setLastSequenceId(eventsResponse.getLastSequenceId());
                        EldBL.AddEld(eld);

                        // One time in seconds serves as both time arguments of every schedule
                        // added below.
                        long nowSeconds = System.currentTimeMillis() / 1000L;

                        // Schedules are rebuilt only when at least one event arrived; with an
                        // empty list the ELD's old schedules remain.
                        if (events.size() > 0) {

                            //Removemos todos las programaciones antiguas de este ELD
                            ScheduleBL.DeleteSchedulesForELD();

                            //POWER DIAGNOSTIC SCHEDULE
                            String codeStringDiagnostic = "'" + Core.DiagnosticCode.POWER.getCode() + "'";
                            // Each check wraps the code in single quotes, fetches this device's
                            // latest matching event and adds a schedule when its event code
                            // matches: 3 for diagnostics, 1 for malfunctions.
                            Event eventDiagnosticSched = EventBL.GetLastMalFunctionDiagnostic(MySingleton.getInstance().getMobileId(), codeStringDiagnostic);
                            // Kept because eventDiagnosticSched is reused for later lookups, and
                            // the power malfunction check reads this event again.
                            Event powerDiagnosticSched = eventDiagnosticSched;
                            if (eventDiagnosticSched != null && eventDiagnosticSched.getEventCode() == 3) {
                                Schedule diagnosticPowerSched = new Schedule(Core.ScheduleType.POWER_DIAGNOSTIC.ordinal(), 0, nowSeconds, nowSeconds, "", "");
                                ScheduleBL.AddSchedule(diagnosticPowerSched);
                            }

                            //ENGINE SYNC DIAGNOSTIC SCHEDULE
                            codeStringDiagnostic = "'" + Core.DiagnosticCode.ENGINE_SYNC.getCode() + "'";
                            eventDiagnosticSched = EventBL.GetLastMalFunctionDiagnostic(MySingleton.getInstance().getMobileId(), codeStringDiagnostic);
                            // Kept for the engine sync malfunction check, for the same reason.
                            Event engineSyncDiagnosticSched = eventDiagnosticSched;
                            if (eventDiagnosticSched != null && eventDiagnosticSched.getEventCode() == 3) {
                                Schedule diagnosticEngineSync = new Schedule(Core.ScheduleType.ENGINE_SYNC_DIAGNOSTIC.ordinal(), 0, nowSeconds, nowSeconds, "", "");
                                ScheduleBL.AddSchedule(diagnosticEngineSync);
                            }

                            //UNIDENTIFIED_DRIVING_RECORDS SCHEDULE
                            codeStringDiagnostic = "'" + Core.DiagnosticCode.UNIDENTIFIED_DRIVING_RECORDS.getCode() + "'";
                            eventDiagnosticSched = EventBL.GetLastMalFunctionDiagnostic(MySingleton.getInstance().getMobileId(), codeStringDiagnostic);
                            // This diagnostic has no malfunction counterpart below, so its event
                            // is not kept.
                            if (eventDiagnosticSched != null && eventDiagnosticSched.getEventCode() == 3) {
                                Schedule diagnosticUnidentifiedDrivingSched = new Schedule(Core.ScheduleType.UNIDENTIFIED_DRIVING_RECORDS_DIAGNOSTIC.ordinal(), 0, nowSeconds, nowSeconds, "", "");
                                ScheduleBL.AddSchedule(diagnosticUnidentifiedDrivingSched);
                            }

                            //POWER MALFUNCTION SCHEDULE
                            String codeStringMalfunction = "'" + Core.MalfunctionCode.POWER.getCode() + "'";
                            Event eventMalfunctionSched = EventBL.GetLastMalFunctionDiagnostic(MySingleton.getInstance().getMobileId(), codeStringMalfunction);
                            // Power diagnostic code 3 also counts here, so that case adds both a
                            // power diagnostic and a power malfunction schedule.
                            if ((eventMalfunctionSched != null && eventMalfunctionSched.getEventCode() == 1) || (powerDiagnosticSched != null && powerDiagnosticSched.getEventCode() == 3) ) {
                                Schedule malfunctionPowerSched = new Schedule(Core.ScheduleType.POWER_MALFUNCTION.ordinal(), 0, nowSeconds, nowSeconds, "", "");
                                ScheduleBL.AddSchedule(malfunctionPowerSched);
                            }

                            //ENGINE SYNC MALFUNCTION SCHEDULE
                            codeStringMalfunction = "'" + Core.MalfunctionCode.ENGINE_SYNC.getCode() + "'";
                            eventMalfunctionSched = EventBL.GetLastMalFunctionDiagnostic(MySingleton.getInstance().getMobileId(), codeStringMalfunction);
                            if ((eventMalfunctionSched != null && eventMalfunctionSched.getEventCode() == 1) || (engineSyncDiagnosticSched != null && engineSyncDiagnosticSched.getEventCode() == 3)) {
                                Schedule malfunctionEngineSyncSched = new Schedule(Core.ScheduleType.ENGINE_SYNC_MALFUNCTION.ordinal(), 0, nowSeconds, nowSeconds, "", "");
                                ScheduleBL.AddSchedule(malfunctionEngineSyncSched);
                            }

                            //DATA RECORDING MALFUNCTION SCHEDULE
                            codeStringMalfunction = "'" + Core.MalfunctionCode.DATA_RECORDING.getCode() + "'";
                            eventMalfunctionSched = EventBL.GetLastMalFunctionDiagnostic(MySingleton.getInstance().getMobileId(), codeStringMalfunction);
                            // Only the data recording malfunction's own event, with code 1,
                            // schedules it; no diagnostic feeds this check.
                            if (eventMalfunctionSched != null && eventMalfunctionSched.getEventCode() == 1) {
                                Schedule malfunctionDataRecorderSched = new Schedule(Core.ScheduleType.DATA_RECORDING_MALFUNCTION.ordinal(), 0, nowSeconds, nowSeconds, "", "");
                                ScheduleBL.AddSchedule(malfunctionDataRecorderSched);
                            }

                            //POSITIONING MALFUNCTION SCHEDULE
                            codeStringDiagnostic = "'" + Core.DiagnosticCode.MISSING_DATA.getCode() + "'";
                            // The missing-data diagnostic only feeds the positioning check below;
                            // no diagnostic schedule is added for it.
                            eventDiagnosticSched = EventBL.GetLastMalFunctionDiagnostic(MySingleton.getInstance().getMobileId(), codeStringDiagnostic);

                            codeStringMalfunction = "'" + Core.MalfunctionCode.POSITIONING.getCode() + "'";
                            eventMalfunctionSched = EventBL.GetLastMalFunctionDiagnostic(MySingleton.getInstance().getMobileId(), codeStringMalfunction);
                            // Because && binds tighter than ||, this reads as malfunction code 1
                            // or missing-data diagnostic code 3, like the parenthesised checks
                            // above.
                            if ((eventMalfunctionSched != null && eventMalfunctionSched.getEventCode() == 1) || eventDiagnosticSched != null && eventDiagnosticSched.getEventCode() == 3) {
                                Schedule malfunctionPositioningSched = new Schedule(Core.ScheduleType.POSITIONING_MALFUNCTION.ordinal(), 0, nowSeconds, nowSeconds, "", "");
                                ScheduleBL.AddSchedule(malfunctionPositioningSched);
                            }
                        }

                        loginTaskResponse.setMessage("");

                    } else {
                        loginTaskResponse.setMessage(message);
                    }

                } else {
                    loginTaskResponse.setMessage(message);
                }

                // The code comes from the login response kept in this.response, not from
                // eventsResponse.
                loginTaskResponse.setCode(this.response != null ? this.response.getCode() : 0);

            }
        }

        return loginTaskResponse;
    }

    @Override
    public void onPostExecute(LoginTaskResponse response) {

        // Null results and CONFIG_SERVER results are not forwarded to the listener.
        if(response != null && response.getAction() != CONFIG_SERVER) {

            if (listener != null) {

                listener.onLogin(response);

            }

        }

    }

    public IDelegateGetServerConfig getDelegateGetServerConfig() {
        return delegateGetServerConfig;
    }

    /**
     * Must be set before a CONFIG_SERVER run, because doInBackground passes the current value to
     * GetServerConfig.
     */
    public void setDelegateGetServerConfig(IDelegateGetServerConfig delegateGetServerConfig) {
        this.delegateGetServerConfig = delegateGetServerConfig;
    }

    public void setListener(IDelegateLoginTaskControl listener) {
        this.listener = listener;
    }
}
