package bussinessLogic;

import dataAccess.MySQLClass;

import modelClasses.Driver;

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
}
