/*
 * Callbacks for a password change request: success carries the server's response, and failure
 * carries the exception that ended it.
 */
package interfaces;

import modelClasses.responses.ChangePasswordResponse;

/**
 * Hears the password change request.
 */
public interface IDelegateChangePassword {

    void onChangePasswordSuccess(ChangePasswordResponse response);

    void onChangePasswordFailure(Exception exception);
}
