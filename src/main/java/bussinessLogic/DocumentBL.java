/*
 * Reads and writes driver documents in the local database for the rest of the app. Most methods
 * get the MySQLClass instance from the application context, forward one call, and on any exception
 * report the message through Utils. Instead of throwing, they then fall back to -1, null or an
 * empty list, or simply return for void calls. ManageDocument builds an insert-or-update on top of
 * GetDocumentById, UpdateDocumentByHOSDocumentId and AddDocument. DownloadDocumentToTransfer does
 * not touch the document table; it serialises a request to JSON and hands it to TransferBL as a
 * transfer record.
 */
package bussinessLogic;

import com.google.gson.Gson;

import dataAccess.MySQLClass;

import java.util.ArrayList;
import java.util.List;

import modelClasses.Transfer;
import modelClasses.document.Document;
import modelClasses.requests.DocumentUpdateRequest;

import utils.Core;
import utils.MyApplication;
import utils.Utils;

/**
 * Holds no state of its own; every database call asks MySQLClass.getInstance for the instance
 * again, so the methods need no set-up order.
 */
public class DocumentBL {

    public static int AddDocument(Document document) {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext()).AddDocument(document);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DocumentBL.AddDocument: ", ex.getMessage());
        }

        // Reached only when the insert threw; on success the value from MySQLClass.AddDocument is
        // returned unchanged.
        return -1;

    }

    public static void DeleteAll() {

        try {

            // Empties the whole table named table_document for every driver, whereas
            // DeleteDocumentByDriverId below removes only one driver's rows.
            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteTable("table_document");

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DriverBL.DeleteAll: ", ex.getMessage());
        }
    }

    public static void DeleteDocumentByDriverId(int driverId) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteDocumentByDriverId(driverId);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DriverBL.DeleteDocumentByDriverId: ", ex.getMessage());

        }

    }

    public static void DeleteDocumentById(int documentId) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteDocument(documentId);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DriverBL.DeleteDocumentById: ", ex.getMessage());

        }

    }

    public static void DeleteDocumentByLocalId(int localId) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteDocumentByLocalId(localId);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DriverBL.DeleteDocumentByLocalId: ", ex.getMessage());

        }

    }

    public static void DownloadDocumentToTransfer(DocumentUpdateRequest documentUpdateRequest) {

        try {

            // Gson serialises every field of the request object, so the transfer's data string
            // carries the whole request.
            String data = new Gson().toJson(documentUpdateRequest);

            Transfer transfer = new Transfer();

            transfer.setData(data);
            transfer.setHosDriverId(documentUpdateRequest.getHOSDriverId());
            // Task is set to 1 here, while NotificationBL.UpdateToken leaves the task of its
            // transfer unset.
            transfer.setTask(1);
            // The enum ordinal is stored, not its name, so reordering the constants of
            // Core.TransferMotive would change the number this transfer carries.
            transfer.setMotive(Core.TransferMotive.DOWNLOAD_DRIVER_DOCUMENTS.ordinal());

            // No document row is written here; the filled transfer is handed to
            // TransferBL.AddTransferToTransfer.
            TransferBL.AddTransferToTransfer(transfer);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("AssetBL.DownloadDocumentToTransfer: ", ex.getMessage());

        }

    }

    /**
     * Looks a document up by hosDocumentId; GetDocumentByLocalId below takes the local id instead.
     */
    public static Document GetDocumentById(int hosDocumentId) {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetDocumentById(hosDocumentId);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DocumentBL.GetDocument: ", ex.getMessage());

        }

        // A lookup that throws also yields null, so ManageDocument cannot tell an error from an
        // absent document and goes on to insert.
        return null;

    }

    public static Document GetDocumentByLocalId(int localDocumentId) {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetDocumentByLocalId(localDocumentId);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DocumentBL.GetDocument: ", ex.getMessage());

        }

        return null;

    }

    public static List<Document> GetDocuments() {

        // This empty list is returned only when the query throws; on success MySQLClass's list is
        // passed straight back.
        List<Document> documents = new ArrayList<>();

        try {

            // The sort order is fixed to "ASC" for every caller of this method.
            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetDocuments("ASC");

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DocumentBL.GetDocuments: ", ex.getMessage());

        }

        return documents;

    }

    public static List<Document> GetDocumentsByDriver(int driverId) {

        List<Document> documents = new ArrayList<>();

        try {

            // Same pattern as GetDocuments, filtered to one driver and also fixed to "ASC".
            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetDocumentsByDriver(driverId, "ASC");

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DocumentBL.GetDocumentsByDriver: ", ex.getMessage());

        }

        return documents;

    }

    public static Document GetLastDocument() {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetLastDocument();

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DocumentBL.GetLastDocument: ", ex.getMessage());

        }

        // null here means the query threw.
        return null;

    }

    /**
     * Insert-or-update keyed by hosDocumentId. For example, a document whose hosDocumentId is
     * already stored is updated in place by that id, and any other document is added as a new row.
     */
    public static void ManageDocument(Document document) {

        try {

            if (GetDocumentById(document.getHosDocumentId()) != null) {

                //document exists already
                UpdateDocumentByHOSDocumentId(document);

            } else {

                // The id AddDocument returns is dropped; a caller that needs it must call
                // AddDocument directly.
                AddDocument(document);

            }

        } catch (Exception ex) {
            //error managing document

            Utils.SendErrorToFirebaseCrashlytics("AddDocumentBL.ManageAddDocument: ", ex.getMessage());

        }

    }

    public static void UpdateDocument(Document document) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).UpdateDocument(document);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DocumentBL.UpdateDocument: ", ex.getMessage());
        }

    }

    /**
     * This is the update ManageDocument relies on; it matches rows by the document's
     * hosDocumentId.
     */
    public static void UpdateDocumentByHOSDocumentId(Document document) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).UpdateDocumentByHOSDocumentId(document);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DocumentBL.UpdateDocumentByHOSDocumentId: ", ex.getMessage());
        }
    }

}
