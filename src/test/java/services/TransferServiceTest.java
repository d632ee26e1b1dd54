/*
 * Tests the transfer-queue sender and the failure counter that WebServiceControl.ExecuteJSON keeps
 * in TransferService's static fields, against the server process that StandInServer starts once
 * per JVM. Switching URLConnections.connectTo decides where calls go: here production answers and
 * dev does not, so dev is used to produce failures. The @After restores production and the
 * counter's reset values, because these statics outlive a test and FreshApp does not reset them.
 * Diagnostic events are counted with a raw query on the event table.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import bussinessLogic.DocumentBL;
import bussinessLogic.NotificationBL;
import bussinessLogic.TransferBL;
import modelClasses.Driver;
import modelClasses.Transfer;
import modelClasses.requests.DocumentUpdateRequest;
import utils.FreshApp;
import utils.MySingleton;
import webServices.ConnectionConst;
import webServices.StandInServer;
import webServices.URLConnections;
import webServices.WebServiceControl;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @After
    public void reachableAgain() {
        // Restores production, because the failure test switches to dev, where every call fails.
        URLConnections.connectTo = ConnectionConst.Environment.ENV_DESC_PROD;
        // -1 and 0 are the values a successful call leaves behind, as the second test asserts.
        TransferService.countTransferFail = -1;
        TransferService.transferServiceTime = 0;
    }

    private static Transfer transfer(int hosDriverId, String data) {
        Transfer transfer = new Transfer();
        transfer.setHosDriverId(hosDriverId);
        transfer.setData(data);
        return transfer;
    }

    private static String dataTransferDiagnostics() {
        // Counts the event rows with these type, code and diagnostic values, which the twelfth
        // consecutive failure adds.
        return FreshApp.rows("SELECT COUNT(*) FROM event WHERE eventType = 7 AND eventCode = 3 AND malfunctionDiagnosticCode = '4'")[0][0];
    }

    @Test
    public void serviceSendsTheQueueAndKeepsWhatTheServerRefused() {
        DocumentUpdateRequest documents = new DocumentUpdateRequest();
        documents.setHOSDriverId(101);
        // The document and token calls run before the send along with a transfer whose data is not
        // JSON.
        DocumentBL.DownloadDocumentToTransfer(documents);
        NotificationBL.UpdateToken("token-1");
        TransferBL.AddTransferToTransfer(transfer(101, "not json"));

        // After the send only the unparseable transfer remains queued: the server refused it and
        // the service kept it. Whatever the other calls queued is gone.
        TransferService.sendTransfers();

        List<Transfer> left = TransferBL.GetTransfers();
        assertEquals(1, left.size());
        assertEquals("not json", left.get(0).getData());
    }

    @Test
    public void twelveFailuresInARowRaiseTheDataTransferDiagnosticOnce() {
        // Starts mid-count with a non-zero timer to show that one successful call resets both.
        TransferService.countTransferFail = 3;
        TransferService.transferServiceTime = 5;
        assertNotNull(WebServiceControl.ExecuteJSON(transfer(101, "{}")));
        assertEquals(-1, TransferService.countTransferFail);
        assertEquals(0, TransferService.transferServiceTime);

        // From here on every call fails and returns null.
        URLConnections.connectTo = ConnectionConst.Environment.ENV_DESC_DEV;
        for (int failure = 1; failure <= 11; failure++) {
            assertNull(WebServiceControl.ExecuteJSON(transfer(101, "{}")));
        }
        // Eleven failures from the reset state leave the counter at 1 and the timer at 5, with no
        // diagnostic yet.
        assertEquals(1, TransferService.countTransferFail);
        assertEquals(5, TransferService.transferServiceTime);
        assertEquals("0", dataTransferDiagnostics());
        // The twelfth failure writes exactly one diagnostic event and puts the counter back to -1.
        WebServiceControl.ExecuteJSON(transfer(101, "{}"));
        assertEquals(-1, TransferService.countTransferFail);
        assertEquals("1", dataTransferDiagnostics());

        // An exempt active driver (exemption 1): a failed call with the counter at 4 sends it back
        // to -1 instead of advancing it.
        Driver exempt = new Driver();
        exempt.setHosDriverId(101);
        exempt.setExemption(1);
        MySingleton.getInstance().setActiveDriver(exempt);
        TransferService.countTransferFail = 4;
        WebServiceControl.ExecuteJSON(transfer(101, "{}"));
        assertEquals(-1, TransferService.countTransferFail);
    }
}
