/*
 * Runs through AsyncTaskExecutorService. On a background thread it walks the driver's duty status
 * changes since the cycle start, setting each one's off-duty total and the driver's current rule
 * set. It then stores a new DriverAcum with that cycle start. Finally it tells the listener on the
 * main thread.
 */
package tasks;

import java.util.List;

import bussinessLogic.DriverAcumBL;
import bussinessLogic.EventBL;
import bussinessLogic.rulesets.EventManagerUtil;
import interfaces.IDelegateAdjusterTaskControl;
import modelClasses.DriverAcum;
import modelClasses.event.Event;
import modelClasses.requests.AdjusterTaskParams;

/**
 * Recomputes, for the rule set now on the driver, the off-duty hours in a row of the driver's
 * events since the cycle start and the driver's accumulations, and stores them.
 */
public class AdjusterTaskController extends AsyncTaskExecutorService<AdjusterTaskParams, Void, Void> {

    /**
     * Volatile because it is set from the caller's thread and read on the main thread after the
     * work is done.
     */
    private volatile IDelegateAdjusterTaskControl listener;

    public void setListener(IDelegateAdjusterTaskControl listener) {
        this.listener = listener;
    }

    @Override
    public Void doInBackground(AdjusterTaskParams params) {
        int hosDriverId = params.getDriver().getHosDriverId();
        List<Event> events = EventBL.GetDutyStatusChangesSince(hosDriverId, params.getCycleStartTimestamp());
        // The event just before the cycle start seeds the chain; when there is none, the first
        // event gets 0.
        Event previous = EventBL.GetBefore(hosDriverId, params.getCycleStartTimestamp() - 1);
        for (Event event : events) {
            event.setOffAcum(previous != null ? EventManagerUtil.offAcumAfter(previous, event.getTimestamp()) : 0);
            event.setRuleSet(params.getDriver().getRuleSet());
            EventBL.UpdateEvent(event);
            // Each event becomes the base for the next, so every off-duty total is computed from
            // the event before it.
            previous = event;
        }

        DriverAcum driverAcum = new DriverAcum();
        driverAcum.setHosDriverId(hosDriverId);
        driverAcum.setCycleStartTimestamp(params.getCycleStartTimestamp());
        DriverAcumBL.AddDriverAcum(driverAcum);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        if (listener != null) {
            listener.onAdjustedTask();
        }
    }
}
