package bussinessLogic;

import com.google.gson.Gson;

import dataAccess.MySQLClass;

import modelClasses.Driver;
import modelClasses.Transfer;

import utils.Core;
import utils.MyApplication;
import utils.Utils;

/**
 * The drivers stored on this device.
 */
public class DriverBL {

    /**
     * Stores the driver, replacing the stored one with its HOS id.
     */
    public static void AddDriver(Driver driver) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).AddDriver(driver);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DriverBL.AddDriver: ", ex.getMessage());
        }
    }

    /**
     * Stores the driver's changes.
     */
    public static void UpdateDriver(Driver driver) {
        AddDriver(driver);
    }

    /**
     * Queues the driver's profile for the server.
     */
    public static void AddDriverToTransfer(Driver driver) {

        try {

            Transfer transfer = new Transfer();
            transfer.setData(new Gson().toJson(driver));
            transfer.setHosDriverId(driver.getHosDriverId());
            transfer.setMotive(Core.TransferMotive.UPDATE_DRIVER.ordinal());
            TransferBL.AddTransferToTransfer(transfer);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DriverBL.AddDriverToTransfer: ", ex.getMessage());
        }
    }
}
