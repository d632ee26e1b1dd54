package services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.List;

import bussinessLogic.ExecuteJsonResponse;
import bussinessLogic.TransferBL;
import modelClasses.Transfer;
import webServices.WebServiceControl;

/**
 * Sends the queued transfers to the server, oldest first, and drops those it took.
 */
public class TransferService extends Service {

    private static final long PERIOD_MS = 30000;

    /** Failed sends still allowed before the data transfer diagnostic; -1 while none failed. */
    public static int countTransferFail = -1;

    /** Minutes to wait before sending again after a failure; 0 after a success. */
    public static int transferServiceTime = 0;

    private HandlerThread thread;
    private Handler handler;

    private final Runnable send = new Runnable() {
        @Override
        public void run() {
            sendTransfers();
            handler.postDelayed(this, PERIOD_MS + transferServiceTime * 60000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("TransferService");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(send);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(send);
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends each queued transfer. One the server refuses stays queued; when the server can't be
     * reached, the rest wait for the next round.
     */
    public static void sendTransfers() {
        List<Transfer> transfers = TransferBL.GetTransfers();
        for (Transfer transfer : transfers) {
            ExecuteJsonResponse response = WebServiceControl.ExecuteJSON(transfer);
            if (response == null) {
                return;
            }
            if (response.getCode() == 1) {
                TransferBL.DeleteTransfer(transfer.getTransferId());
            }
        }
    }
}
