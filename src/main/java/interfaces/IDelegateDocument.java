package interfaces;

/**
 * Hears a driver document action that failed on the server.
 */
public interface IDelegateDocument {

    void onFailure(Throwable error, int action);
}
