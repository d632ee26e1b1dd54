/*
 * Callbacks for the server configuration request: success carries the login server configuration,
 * and failure carries the exception raised.
 */
package interfaces;

import modelClasses.responses.LoginServerConfigResponse;

/**
 * Hears the server configuration request.
 */
public interface IDelegateGetServerConfig {

    void onGetServerConfigSuccess(LoginServerConfigResponse response);

    void onGetServerConfigFailure(Exception exception);
}
