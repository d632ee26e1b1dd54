package bussinessLogic;

import dataAccess.MySQLClass;

import utils.MyApplication;
import utils.Utils;

/**
 * The log headers stored on this device.
 */
public class HeaderBL {

    public static void DeleteAllHeaders() {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteTable("header");

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("HeaderBL.DeleteAllHeaders: ", ex.getMessage());
        }
    }
}
