package bussinessLogic;

import dataAccess.MySQLClass;

import java.util.ArrayList;
import java.util.List;

import modelClasses.Asset;

import utils.MyApplication;
import utils.Utils;

/**
 * The carrier's tractors stored on this device.
 */
public class AssetBL {

    /** The asset changed last, or null. */
    public static Asset GetLastAssets() {

        try {

            List<Asset> assets = MySQLClass.getInstance(MyApplication.GetAppContext()).GetAssets(null, null, "timestamp DESC");
            return assets.isEmpty() ? null : assets.get(0);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("AssetBL.GetLastAssets: ", ex.getMessage());
        }

        return null;
    }

    /** The assets of a home base; empty on failure. */
    public static List<Asset> GetAssetsByHosHomeBaseId(int hosHomeBaseId) {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext())
                    .GetAssets("hosHomeBaseId = ?", new String[]{String.valueOf(hosHomeBaseId)}, "hosAssetId");

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("AssetBL.GetAssetsByHosHomeBaseId: ", ex.getMessage());
        }

        return new ArrayList<>();
    }

    public static Asset GetAssetsById(int hosAssetId) {

        try {

            List<Asset> assets = MySQLClass.getInstance(MyApplication.GetAppContext())
                    .GetAssets("hosAssetId = ?", new String[]{String.valueOf(hosAssetId)}, null);
            return assets.isEmpty() ? null : assets.get(0);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("AssetBL.GetAssetsById: ", ex.getMessage());
        }

        return null;
    }
}
