package bussinessLogic;

import java.util.ArrayList;
import java.util.List;

import dataAccess.MySQLClass;

import modelClasses.Transfer;

import utils.MyApplication;
import utils.MySingleton;
import utils.Utils;

/**
 * The queue of changes waiting to be sent to the server.
 */
public class TransferBL {

    /**
     * Queues the transfer under this device's mobile id and app version, stamped with the current
     * time.
     */
    public static void AddTransferToTransfer(Transfer transfer) {

        try {

            transfer.setMobileId(MySingleton.getInstance().getMobileId());
            transfer.setVersion(Utils.GetVersionCode());
            transfer.setTimestamp(System.currentTimeMillis() / 1000L);

            MySQLClass.getInstance(MyApplication.GetAppContext()).AddTransfer(transfer);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("TransferBL.AddTransferToTransfer: ", ex.getMessage());
        }
    }

    /**
     * The queued transfers, oldest first; empty on failure.
     */
    public static List<Transfer> GetTransfers() {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetTransfers();

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("TransferBL.GetTransfers: ", ex.getMessage());
        }

        return new ArrayList<>();
    }

    public static void DeleteTransfer(int transferId) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteTransfer(transferId);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("TransferBL.DeleteTransfer: ", ex.getMessage());
        }
    }
}
