package interfaces;

import modelClasses.responses.LoginTaskResponse;

/**
 * Hears the result of a LoginTaskController request.
 */
public interface IDelegateLoginTaskControl {

    void onLogin(LoginTaskResponse response);
}
