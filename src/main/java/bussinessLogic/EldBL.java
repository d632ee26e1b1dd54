package bussinessLogic;

import dataAccess.MySQLClass;

import modelClasses.ELD;
import modelClasses.Transfer;

import org.json.JSONObject;

import utils.Core;
import utils.MyApplication;
import utils.MySingleton;
import utils.Utils;

/**
 * This device's ELD record: the Bluetooth device the engine values come from.
 */
public class EldBL {

    public static void AddEld(ELD eld) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).AddEld(eld);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EldBL.AddEld: ", ex.getMessage());
        }
    }

    /**
     * The stored ELD record, or a new one when none is stored or it can't be read.
     */
    public static ELD GetEld() {

        try {

            ELD eld = MySQLClass.getInstance(MyApplication.GetAppContext()).GetEld();
            if (eld != null) {
                return eld;
            }

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EldBL.GetEld: ", ex.getMessage());
        }

        return new ELD();
    }

    /**
     * Whether the carrier binds this device to its assigned ECM link.
     */
    public static boolean forceECMLinkConnection() {
        return MySingleton.getInstance().getEld().getForceECMLinkConnection() == 1;
    }

    /**
     * Queues the report of a driver's connection to an ELD device for the server.
     */
    public static void updateEldConnection(int hosDriverId, int hosClientId, String macAddress, String deviceType, String status) {

        try {

            JSONObject data = new JSONObject();

            data.put("HOSDriverId", hosDriverId);
            data.put("HOSClientId", hosClientId);
            data.put("MacAddress", macAddress);
            data.put("DeviceType", deviceType);
            data.put("Status", status);

            Transfer transfer = new Transfer();

            transfer.setData(data.toString());
            transfer.setHosDriverId(hosDriverId);
            transfer.setMotive(Core.TransferMotive.ELD_CONNECTION.ordinal());

            TransferBL.AddTransferToTransfer(transfer);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EldBL.updateEldConnection: ", ex.getMessage());
        }
    }
}
