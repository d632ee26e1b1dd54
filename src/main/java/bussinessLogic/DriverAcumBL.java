package bussinessLogic;

import dataAccess.MySQLClass;

import modelClasses.DriverAcum;

import utils.MyApplication;
import utils.Utils;

/**
 * The drivers' accumulated hours.
 */
public class DriverAcumBL {

    /**
     * Returns null when the driver has none or on failure.
     */
    public static DriverAcum GetDriverAcum(int hosDriverId) {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetDriverAcum(hosDriverId);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DriverAcumBL.GetDriverAcum: ", ex.getMessage());
        }

        return null;
    }

    public static void AddDriverAcum(DriverAcum driverAcum) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).AddDriverAcum(driverAcum);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("DriverAcumBL.AddDriverAcum: ", ex.getMessage());
        }
    }
}
