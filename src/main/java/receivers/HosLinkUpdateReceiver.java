package receivers;

import apollo.hos.R;

import utils.MyApplication;

/**
 * The messages about the link to the HOS server.
 */
public class HosLinkUpdateReceiver {

    /** What the driver is told when the device is offline. */
    public static String ValidateMessage() {
        return MyApplication.GetAppContext().getString(R.string.offline_message);
    }
}
