package interfaces;

/**
 * Hears a fuel receipt action that failed on the server.
 */
public interface IDelegateFuelReceipt {

    void onFailure(Throwable error, int action);
}
