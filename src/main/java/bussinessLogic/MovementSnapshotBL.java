package bussinessLogic;

import modelClasses.MovementProcess;

/**
 * The distance measurements that decide when the vehicle is moving.
 */
public class MovementSnapshotBL {

    /** Lets the next measurement start afresh, from its own time and odometer. */
    public static void resetProcess(MovementProcess process) {
        process.setStartTimestamp(0);
        process.setStartOdometer(0);
    }

    /** Lets the next measurement take its odometer from the ECM device linked now. */
    public static void resetECMProcess(MovementProcess process) {
        process.setStartOdometer(0);
    }
}
