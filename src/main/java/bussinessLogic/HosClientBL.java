package bussinessLogic;

import com.google.gson.Gson;

import dataAccess.MySQLClass;

import modelClasses.Driver;
import modelClasses.HosClient;
import modelClasses.Transfer;

import utils.Core;
import utils.MyApplication;
import utils.Utils;

/**
 * The carrier the app is registered to.
 */
public class HosClientBL {

    /**
     * Stores the carrier, replacing the stored one with its HOS id.
     */
    public static void ManageHosClient(HosClient hosClient) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).AddHosClient(hosClient);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("HosClientBL.ManageHosClient: ", ex.getMessage());
        }
    }

    /**
     * Queues the carrier's change for the server, as made by the driver.
     */
    public static void AddHosClientToTransfer(HosClient hosClient, Driver driver) {

        try {

            Transfer transfer = new Transfer();
            transfer.setData(new Gson().toJson(hosClient));
            transfer.setHosDriverId(driver.getHosDriverId());
            transfer.setMotive(Core.TransferMotive.UPDATE_HOS_CLIENT.ordinal());
            TransferBL.AddTransferToTransfer(transfer);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("HosClientBL.AddHosClientToTransfer: ", ex.getMessage());
        }
    }
}
