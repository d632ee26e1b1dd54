/*
 * Exercises WebServiceControl's calls against the server process StandInServer starts once per
 * JVM. Synchronous calls return response objects whose code is 1 when accepted and 0 when refused.
 * GetServerConfig and ChangePassword instead answer through a delegate, possibly from another
 * thread, so tests collect answers in a BlockingQueue and poll with 10 s timeouts. Clearing the
 * shadowed ConnectivityManager's active network makes calls fail without reaching the server.
 * Requests read the mobile id and active driver from MySingleton, which FreshApp drops before each
 * test.
 */
package webServices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import interfaces.IDelegateChangePassword;
import interfaces.IDelegateDocument;
import interfaces.IDelegateGetServerConfig;
import modelClasses.Driver;
import modelClasses.ReportService;
import modelClasses.document.Document;
import modelClasses.fmcsa.FMCSAResponse;
import modelClasses.fuelReceipt.FuelReceipt;
import modelClasses.requests.AppLoginRequest;
import modelClasses.requests.ChangePasswordRequest;
import modelClasses.requests.DVIRReportsRequest;
import modelClasses.requests.DocumentActionRequest;
import modelClasses.requests.FilesRequest;
import modelClasses.requests.FuelReceiptActionRequest;
import modelClasses.responses.ActionResponse;
import modelClasses.responses.ChangePasswordResponse;
import modelClasses.responses.LoginResponse;
import modelClasses.responses.LoginServerConfigResponse;
import modelClasses.responses.UploadDocumentResponse;
import modelClasses.responses.UploadFuelReceiptResponse;
import okhttp3.internal.platform.Platform;
import utils.Core;
import utils.FreshApp;
import utils.MySingleton;

@RunWith(RobolectricTestRunner.class)
public class WebServiceControlTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    static AppLoginRequest login(String user, String password) {
        AppLoginRequest request = new AppLoginRequest();
        request.setHOSUserName(user);
        request.setPassword(password);
        // Carries this device's mobile id from the session singleton.
        request.setMobileId(MySingleton.getInstance().getMobileId());
        return request;
    }

    static Driver driver(int hosDriverId, String user, int ruleSet) {
        Driver driver = new Driver();
        driver.setHosDriverId(hosDriverId);
        driver.setHosUserName(user);
        driver.setRuleSet(ruleSet);
        // Also makes the driver the session's active driver before the ELD file calls.
        MySingleton.getInstance().setActiveDriver(driver);
        return driver;
    }

    private static File file(String name, String content) throws Exception {
        // The app's files directory, so the upload calls read a real file from the app's own
        // storage.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void loginChecksTheCredentialsAndNeedsTheNetwork() {
        // An accepted login carries the driver, the carrier list and the assets.
        LoginResponse accepted = WebServiceControl.LogInCanada(login("jdoe", "Truck2026!"));
        assertEquals(1, accepted.getCode());
        assertEquals(101, accepted.getHosDriver().getHosDriverId());
        assertEquals("Northern Freight Lines", accepted.getHosClients().get(0).getCarrierName());
        assertEquals("T-501", accepted.getAssets().get(0).getTractorNumber());
        assertEquals(102, WebServiceControl.LogInDVIR(login("mtremblay", "Route401!")).getHosDriver().getHosDriverId());

        LoginResponse refused = WebServiceControl.LogInCanada(login("jdoe", "wrong"));
        assertEquals(0, refused.getCode());
        assertEquals("Invalid user name or password", refused.getMessage());
        assertEquals(0, WebServiceControl.LogInDVIR(login("jdoe", "wrong")).getCode());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline: the login returns code 0 with a message instead of
        // throwing or returning null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginResponse offline = WebServiceControl.LogInCanada(login("jdoe", "Truck2026!"));
        assertEquals(0, offline.getCode());
        assertEquals("No Internet connection. Connect the device and try again.", offline.getMessage());
    }

    @Test
    public void accountCalls() throws Exception {
        WebServiceControl.Logout(101, MySingleton.getInstance().getMobileId());
        assertEquals(1, WebServiceControl.LogInForAppSupportUser(login("support", "Help2026!")).getCode());
        assertEquals(0, WebServiceControl.LogInForAppSupportUser(login("support", "nope")).getCode());
        assertEquals(1, WebServiceControl.isNewVersionAvailable());

        // An unknown driver id gives null, and the driver from a real login gives its data back.
        assertNull(WebServiceControl.GetDataByHOSDriver(new com.google.gson.Gson().fromJson("{\"hosDriverId\":999}",
                modelClasses.responses.DriverResponse.class)));
        assertEquals(101, WebServiceControl.GetDataByHOSDriver(WebServiceControl.LogInCanada(login("jdoe", "Truck2026!"))
                .getHosDriver()).getHosDriver().getHosDriverId());

        // Both callbacks feed one queue. The cast below fails the test if a failure arrives where
        // a response is expected.
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        IDelegateChangePassword listener = new IDelegateChangePassword() {
            public void onChangePasswordSuccess(ChangePasswordResponse response) { answers.add(response); }
            public void onChangePasswordFailure(Exception exception) { answers.add(exception); }
        };
        ChangePasswordRequest change = new ChangePasswordRequest();
        change.setUsername("mtremblay");
        change.setPassword("wrong");
        change.setNewPassword("Route402!");
        // A wrong current password gives 0, and the right one gives 1, after which the new
        // password logs in.
        WebServiceControl.ChangePassword(change, listener);
        assertEquals(0, ((ChangePasswordResponse) answers.poll(10, TimeUnit.SECONDS)).getCode());
        change.setPassword("Route401!");
        WebServiceControl.ChangePassword(change, listener);
        assertEquals(1, ((ChangePasswordResponse) answers.poll(10, TimeUnit.SECONDS)).getCode());
        assertEquals(1, WebServiceControl.LogInCanada(login("mtremblay", "Route402!")).getCode());
        // Puts the old password back, because the server process lives for the whole JVM and other
        // tests log in with it.
        change.setPassword("Route402!");
        change.setNewPassword("Route401!");
        WebServiceControl.ChangePassword(change, listener);
        assertEquals(1, ((ChangePasswordResponse) answers.poll(10, TimeUnit.SECONDS)).getCode());
    }

    @Test
    public void jsonCallsGiveUpAfterTwoMinutes() throws Exception {
        // Swaps OkHttp's Platform to record the connect timeout and the socket read timeout of
        // each connection. The finally block restores the real platform for other tests.
        List<Integer> connectAndReadTimeouts = new CopyOnWriteArrayList<>();
        Platform platform = Platform.get();
        Platform.Companion.resetForTests(new Platform() {
            @Override
            public void connectSocket(Socket socket, InetSocketAddress address, int connectTimeout) throws IOException {
                // OkHttp sets the read timeout on the socket before calling connectSocket, so both
                // values are visible here.
                connectAndReadTimeouts.addAll(List.of(connectTimeout, socket.getSoTimeout()));
                super.connectSocket(socket, address, connectTimeout);
            }
        });
        try {
            BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
            WebServiceControl.GetServerConfig(login("jdoe", "Truck2026!"), new IDelegateGetServerConfig() {
                public void onGetServerConfigSuccess(LoginServerConfigResponse response) { answers.add(response); }
                public void onGetServerConfigFailure(Exception exception) { answers.add(exception); }
            });
            assertNotNull(answers.poll(10, TimeUnit.SECONDS));
            ChangePasswordRequest change = new ChangePasswordRequest();
            change.setUsername("jdoe");
            change.setPassword("wrong");
            WebServiceControl.ChangePassword(change, new IDelegateChangePassword() {
                public void onChangePasswordSuccess(ChangePasswordResponse response) { answers.add(response); }
                public void onChangePasswordFailure(Exception exception) { answers.add(exception); }
            });
            assertNotNull(answers.poll(10, TimeUnit.SECONDS));
        } finally {
            Platform.Companion.resetForTests(platform);
        }
        // Each of the two calls opens one connection, giving a connect and read pair of 120000 ms,
        // two minutes, for each.
        assertEquals(List.of(120000, 120000, 120000, 120000), connectAndReadTimeouts);
    }

    @Test
    public void jsonCallsReportWhatTheirListenerCannotTakeAsAFailure() throws Exception {
        BlockingQueue<Object> failures = new LinkedBlockingQueue<>();
        // The success callback throws. The exception is handed to the failure callback with its
        // message intact instead of being lost on the worker thread.
        WebServiceControl.GetServerConfig(login("jdoe", "Truck2026!"), new IDelegateGetServerConfig() {
            public void onGetServerConfigSuccess(LoginServerConfigResponse response) { throw new IllegalStateException("screen closed"); }
            public void onGetServerConfigFailure(Exception exception) { failures.add(exception); }
        });
        assertEquals("screen closed", ((Exception) failures.poll(10, TimeUnit.SECONDS)).getMessage());

        ChangePasswordRequest change = new ChangePasswordRequest();
        change.setUsername("jdoe");
        change.setPassword("wrong");
        WebServiceControl.ChangePassword(change, new IDelegateChangePassword() {
            public void onChangePasswordSuccess(ChangePasswordResponse response) { throw new IllegalStateException("screen closed"); }
            public void onChangePasswordFailure(Exception exception) { failures.add(exception); }
        });
        assertEquals("screen closed", ((Exception) failures.poll(10, TimeUnit.SECONDS)).getMessage());
    }

    @Test
    public void jsonCallsFailAtOnceOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, both failure callbacks run before the calls return, so the size is checked at
        // once without polling.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BlockingQueue<Object> failures = new LinkedBlockingQueue<>();
        WebServiceControl.GetServerConfig(login("jdoe", "Truck2026!"), new IDelegateGetServerConfig() {
            public void onGetServerConfigSuccess(LoginServerConfigResponse response) { }
            public void onGetServerConfigFailure(Exception exception) { failures.add(exception); }
        });
        WebServiceControl.ChangePassword(new ChangePasswordRequest(), new IDelegateChangePassword() {
            public void onChangePasswordSuccess(ChangePasswordResponse response) { }
            public void onChangePasswordFailure(Exception exception) { failures.add(exception); }
        });
        assertEquals(2, failures.size());
    }

    @Test
    public void mailsReportsAndTheirFiles() throws Exception {
        assertEquals(1, WebServiceControl.SendEmail(1, 101, "Logs", "Attached", "safety@carrier.example", "log".getBytes(), "log.txt"));
        // An address without a domain is refused with 0.
        assertEquals(0, WebServiceControl.SendEmail(1, 101, "Logs", "Attached", "nobody", "log".getBytes(), "log.txt"));

        DVIRReportsRequest byTractor = new com.google.gson.Gson().fromJson(
                "{\"TractorId\":501,\"TractorNumber\":\"T-501\",\"HOSClientId\":1}", DVIRReportsRequest.class);
        List<ReportService> reports = WebServiceControl.GetReports(byTractor);
        // Takes the last report for the tractor, expected to be id 9001 with status 2.
        ReportService report = reports.get(reports.size() - 1);
        assertEquals(9001, report.getHosDVIRReportId());
        assertEquals(2, report.getStatus());

        report.setFileNameFull("dvir-9001-signed.pdf");
        // Uploading with defects returns a new report id above 9001.
        int newId = WebServiceControl.UploadDVIRReportWithDefectsSoup(new byte[]{1, 2, 3}, report);
        assertTrue(newId > 9001);
        byte[] pdf = "%PDF-1.4 signed".getBytes(StandardCharsets.US_ASCII);
        assertTrue(WebServiceControl.UploadFullFile(pdf, report));
        // The full PDF uploaded under this name downloads into the HOS storage folder with
        // identical bytes. An unknown name returns false.
        assertTrue(WebServiceControl.DownloadPDFFileUrl(101, "dvir-9001-signed.pdf"));
        assertArrayEquals(pdf, Files.readAllBytes(new File(Core.getStoragePathHosFolder(), "dvir-9001-signed.pdf").toPath()));
        assertFalse(WebServiceControl.DownloadPDFFileUrl(101, "missing.pdf"));
        // Report id 1 is unknown to the server, so the full-file upload is refused.
        report.setHosDVIRReportId(1);
        assertFalse(WebServiceControl.UploadFullFile(pdf, report));
    }

    @Test
    public void driverDocumentsAndFuelReceipts() throws Exception {
        // Throws, so any failure reported through it fails the test.
        IDelegateDocument documentFailure = (error, action) -> { throw new AssertionError(error); };
        Document document = new Document();
        document.setHosDriverId(101);
        document.setDescription("permit");
        document.setFilePath(file("permit.jpg", "permit scan").getPath());
        UploadDocumentResponse uploaded = WebServiceControl.UploadDriverDocument(document);
        assertEquals(1, uploaded.getCode());

        DocumentActionRequest action = new DocumentActionRequest();
        action.setHosDocumentId(uploaded.getHosDocumentId());
        action.setHosDriverId(101);
        assertEquals("permit scan", new String(WebServiceControl.DownloadDriverDocumentFileUrl(action, documentFailure).getImage(), StandardCharsets.UTF_8));
        // Deleting twice gives 1 and then 0, and a download after the delete returns null.
        assertEquals(Integer.valueOf(1), WebServiceControl.DeleteDriverDocument(action, documentFailure).getResponseCode());
        assertEquals(Integer.valueOf(0), WebServiceControl.DeleteDriverDocument(action, documentFailure).getResponseCode());
        assertNull(WebServiceControl.DownloadDriverDocumentFileUrl(action, documentFailure));

        FuelReceipt receipt = new FuelReceipt();
        receipt.setHosDriverId(101);
        receipt.setQuantity(120.5);
        receipt.setFilePath(file("fuel.jpg", "fuel receipt").getPath());
        UploadFuelReceiptResponse stored = WebServiceControl.UploadDriverFuelReceipt(receipt);
        FuelReceiptActionRequest fuel = new FuelReceiptActionRequest();
        fuel.setHosFuelReceiptId(stored.getHosFuelReceiptId());
        fuel.setHosDriverId(101);
        // Fuel receipts reuse the document download method through FuelReceiptActionRequest, with
        // no-op failure delegates.
        assertEquals("fuel receipt", new String(WebServiceControl.DownloadDriverDocumentFileUrl(fuel, (e, a) -> { }).getImage(), StandardCharsets.UTF_8));
        assertEquals(Integer.valueOf(1), WebServiceControl.DeleteDriverFuelReceipt(fuel, (e, a) -> { }).getResponseCode());
        // Unknown driver 999 makes the receipt upload return code 0.
        receipt.setHosDriverId(999);
        assertEquals(0, WebServiceControl.UploadDriverFuelReceipt(receipt).getCode());
    }

    @Test
    public void eldFilesGoToTheFmcsaAndToCanada() {
        driver(101, "jdoe", 1);
        FMCSAResponse submitted = WebServiceControl.sendELDDataFile("JDOE_20261217.csv", "ELD File Header Segment:", "roadside");
        assertEquals("Accepted", submitted.getStatus());
        // The submission id must be 36 characters of hex digits and dashes, the UUID text form.
        assertTrue(submitted.getSubmissionId().matches("[0-9a-f-]{36}"));
        assertTrue(submitted.getTimestamp() > 0);

        FilesRequest logs = new FilesRequest();
        logs.setFileName("mtremblay.csv");
        logs.setFileBody("ELD File Header Segment:");
        Driver canadian = driver(102, "mtremblay", 5);
        ActionResponse sent = WebServiceControl.SendEldExportEmailToCanadaWithFilesNew(1, 102, "inspection", "body",
                "officer@mto.example", List.of(logs), canadian);
        assertEquals(1, sent.getCode());
        // The Canada export is accepted with one file and refused with 0 for an empty file list.
        assertEquals(0, WebServiceControl.SendEldExportEmailToCanadaWithFilesNew(1, 102, "inspection", "body",
                "officer@mto.example", List.of(), canadian).getCode());
    }
}
