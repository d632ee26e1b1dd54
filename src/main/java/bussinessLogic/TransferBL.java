package bussinessLogic;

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
     * Queues the transfer under this device's mobile id, stamped with the current time.
     */
    public static void AddTransferToTransfer(Transfer transfer) {

        try {

            transfer.setMobileId(MySingleton.getInstance().getMobileId());
            transfer.setTimestamp(System.currentTimeMillis() / 1000L);

            MySQLClass.getInstance(MyApplication.GetAppContext()).AddTransfer(transfer);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("TransferBL.AddTransferToTransfer: ", ex.getMessage());
        }
    }
}
