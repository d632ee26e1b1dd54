package interfaces;

/**
 * Hears that the driver's accumulated hours were recomputed.
 */
public interface IDelegateAdjusterTaskControl {

    void onAdjustedTask();
}
