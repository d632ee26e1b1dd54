/*
 * Checks DocumentBL's local document store and its transfer queue under Robolectric, with the
 * FreshApp rule in place for every test. A document has two ids: the local id that AddDocument
 * returns and the server-side HOS id. The tests check that lookups, updates and deletes work
 * through either id. Each test expects to start with no documents, because counts are asserted
 * exactly.
 */
package bussinessLogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import modelClasses.document.Document;
import modelClasses.requests.DocumentUpdateRequest;
import utils.Core;
import utils.FreshApp;
import utils.MySingleton;

@RunWith(RobolectricTestRunner.class)
public class DocumentBLTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    /**
     * Builds a document whose file path comes from its HOS id, so id 503 gets "/docs/503.jpg" as
     * checked below; the local id is left for AddDocument to assign.
     */
    private static Document document(int hosDocumentId, int hosDriverId, String description, long timestamp) {
        Document document = new Document();
        document.setHosDocumentId(hosDocumentId);
        document.setHosDriverId(hosDriverId);
        document.setDescription(description);
        document.setFilePath("/docs/" + hosDocumentId + ".jpg");
        document.setTimestamp(timestamp);
        return document;
    }

    @Test
    public void addedDocumentsAreFoundByEitherIdAndListedByDate() {
        // Timestamps 300, 100 and 200 are out of insertion order, so the list order asserted below
        // can only come from sorting by timestamp.
        int bill = DocumentBL.AddDocument(document(501, 7, "bill of lading", 300));
        int permit = DocumentBL.AddDocument(document(502, 8, "permit", 100));
        int receipt = DocumentBL.AddDocument(document(503, 7, "receipt", 200));
        assertTrue(bill > 0 && permit > bill && receipt > permit);

        assertEquals("permit", DocumentBL.GetDocumentById(502).getDescription());
        Document byLocalId = DocumentBL.GetDocumentByLocalId(receipt);
        assertEquals(503, byLocalId.getHosDocumentId());
        assertEquals("/docs/503.jpg", byLocalId.getFilePath());
        assertNull(DocumentBL.GetDocumentById(999));

        // Oldest first: 502 at 100, then 503 at 200, then 501 at 300.
        List<Document> all = DocumentBL.GetDocuments();
        assertEquals(3, all.size());
        assertEquals(502, all.get(0).getHosDocumentId());
        assertEquals(501, all.get(2).getHosDocumentId());
        // Driver 7 owns 501 and 503; the receipt at 200 comes before the bill at 300, the same
        // timestamp order.
        List<Document> driver7 = DocumentBL.GetDocumentsByDriver(7);
        assertEquals(2, driver7.size());
        assertEquals("receipt", driver7.get(0).getDescription());
        // The receipt comes back although the bill has the later timestamp, so "last" follows the
        // most recent insert, not the timestamp.
        assertEquals(receipt, DocumentBL.GetLastDocument().getDocumentId());
    }

    @Test
    public void updatesAndManageDocumentUpsertByHosId() {
        // Added with HOS id 0, as a document not yet on the server; UpdateDocument matches on the
        // local id, so setting 601 makes it findable by that HOS id.
        Document local = document(0, 7, "scan", 100);
        local.setDocumentId(DocumentBL.AddDocument(local));
        local.setHosDocumentId(601);
        DocumentBL.UpdateDocument(local);
        assertEquals(local.getDocumentId(), DocumentBL.GetDocumentById(601).getDocumentId());

        // The replacement carries no local id, so this update can only match on HOS id 601.
        DocumentBL.UpdateDocumentByHOSDocumentId(document(601, 7, "scan, signed", 100));
        assertEquals("scan, signed", DocumentBL.GetDocumentByLocalId(local.getDocumentId()).getDescription());

        // ManageDocument inserts 602 as new but updates the existing 601 in place, which is why
        // the count is 2, not 3.
        DocumentBL.ManageDocument(document(602, 7, "new from server", 150));
        DocumentBL.ManageDocument(document(601, 7, "changed on server", 100));
        assertEquals(2, DocumentBL.GetDocuments().size());
        assertEquals("changed on server", DocumentBL.GetDocumentById(601).getDescription());
        assertEquals("new from server", DocumentBL.GetDocumentById(602).getDescription());
    }

    @Test
    public void deletesByHosIdLocalIdDriverAndAll() {
        DocumentBL.AddDocument(document(701, 7, "a", 1));
        int local = DocumentBL.AddDocument(document(702, 7, "b", 2));
        DocumentBL.AddDocument(document(703, 8, "c", 3));
        DocumentBL.AddDocument(document(704, 9, "d", 4));

        // Each delete path removes its own rows: 701 by HOS id, 702 by local id, 703 through
        // driver 8, leaving only 704.
        DocumentBL.DeleteDocumentById(701);
        assertNull(DocumentBL.GetDocumentById(701));
        DocumentBL.DeleteDocumentByLocalId(local);
        assertNull(DocumentBL.GetDocumentById(702));
        DocumentBL.DeleteDocumentByDriverId(8);
        assertEquals(1, DocumentBL.GetDocuments().size());
        DocumentBL.DeleteAll();
        assertTrue(DocumentBL.GetDocuments().isEmpty());
        assertNull(DocumentBL.GetLastDocument());
    }

    @Test
    public void downloadIsQueuedAsATransfer() throws Exception {
        // FreshApp.transfers() gives each queued transfer as columns: driver id as text, JSON
        // body, motive ordinal, mobile id and a Unix time in seconds that must be within a minute
        // of now.
        DocumentUpdateRequest request = new DocumentUpdateRequest();
        request.setHOSDriverId(7);
        DocumentBL.DownloadDocumentToTransfer(request);

        String[][] transfers = FreshApp.transfers();
        assertEquals(1, transfers.length);
        assertEquals("7", transfers[0][0]);
        assertEquals(7, new JSONObject(transfers[0][1]).getInt("HOSDriverId"));
        assertEquals(String.valueOf(Core.TransferMotive.DOWNLOAD_DRIVER_DOCUMENTS.ordinal()), transfers[0][2]);
        assertEquals(MySingleton.getInstance().getMobileId(), transfers[0][3]);
        assertTrue(Math.abs(Long.parseLong(transfers[0][4]) - System.currentTimeMillis() / 1000L) < 60);
    }
}
