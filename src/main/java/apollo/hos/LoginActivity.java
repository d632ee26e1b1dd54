package apollo.hos;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bussinessLogic.DriverBL;

import helios.hos.ui.activity.VsDevicesListActivity;

import interfaces.IDelegateLoginTaskControl;

import java.util.List;

import modelClasses.Driver;
import modelClasses.HomeBase;
import modelClasses.requests.LoginRequest;
import modelClasses.responses.DriverResponse;
import modelClasses.responses.LoginTaskResponse;

import tasks.LoginTaskController;

import utils.MyActivity;
import utils.MySingleton;
import utils.Utils;

/**
 * The app's start: the driver logs in, the device's ELD events are downloaded, then the devices
 * list (or, without Bluetooth, the diagnostic) opens.
 */
public class LoginActivity extends MyActivity implements IDelegateLoginTaskControl {

    private static final int LOGIN_REQUEST = 2;
    private static final int CONFIG_ELD_REQUEST = 3;

    private EditText etUserName, etPassword;
    private Button btnLogin;
    private TextView tvMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUserName = (EditText) findViewById(R.id.etUserName);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        tvMessage = (TextView) findViewById(R.id.tvMessage);

        btnLogin.setOnClickListener(v -> {
            btnLogin.setEnabled(false);
            tvMessage.setText("");
            run(LOGIN_REQUEST, etUserName.getText().toString().trim(), etPassword.getText().toString());
        });
    }

    private void run(int action, String userName, String password) {
        LoginRequest request = new LoginRequest();
        request.setAction(action);
        request.setHosUsername(userName);
        request.setPassword(password);
        LoginTaskController task = new LoginTaskController();
        task.setListener(this);
        task.execute(request);
    }

    @Override
    public void onLogin(LoginTaskResponse response) {
        if (response.getAction() == CONFIG_ELD_REQUEST && response.isSuccessful()) {
            Intent intent = new Intent(this, Utils.isBluetoothConfig() ? VsDevicesListActivity.class : DiagnosticActivity.class);
            if (Utils.isBluetoothConfig()) {
                intent.putExtra("origin", "login");
            }
            intent.putExtra("login", true);
            startActivity(intent);
            finish();
        } else if (response.getAction() == LOGIN_REQUEST && response.getCode() > 0) {
            Driver driver = toDriver(response.getHosDriverResponse(), response.getHomeBases());
            DriverBL.AddDriver(driver);
            MySingleton.getInstance().setActiveDriver(driver);
            if (response.getHosClients() != null && !response.getHosClients().isEmpty()) {
                MySingleton.getInstance().setHosAppClient(response.getHosClients().get(0));
            }
            run(CONFIG_ELD_REQUEST, null, null);
        } else {
            tvMessage.setText(response.getMessage());
            btnLogin.setEnabled(true);
        }
    }

    private static Driver toDriver(DriverResponse response, List<HomeBase> homeBases) {
        Driver driver = new Driver();
        driver.setHosDriverId(response.getHosDriverId());
        driver.setHosClientId(response.getHosClientId());
        driver.setHosUserName(response.getHosUserName());
        driver.setFirstName(response.getFirstName());
        driver.setLastName(response.getLastName());
        driver.setLicenseNumber(response.getLicenseNumber());
        driver.setLicenseState(response.getLicenseState());
        driver.setTimeZone(response.getTimeZone());
        driver.setRuleSet(response.getRuleSet());
        driver.setDistanceUnitCode(response.getDistanceUnitCode());
        driver.setFuelUnitCode(response.getFuelUnitCode());
        driver.setAllowExemptionSelection(response.getAllowExemptionSelection());
        driver.setEldOperatingMode(response.getEldOperatingMode());
        driver.setExemption(response.getExemption());
        driver.setReasonExemption(response.getReasonExemption());
        driver.setJurisdictionCode(response.getJurisdictionCode());
        driver.setStarting24hTime(response.getStarting24hTime());
        if (homeBases != null) {
            for (HomeBase homeBase : homeBases) {
                if (homeBase.getHomeBaseId() == response.getHomeBaseId()) {
                    driver.setHomeBase(homeBase);
                }
            }
        }
        return driver;
    }
}
