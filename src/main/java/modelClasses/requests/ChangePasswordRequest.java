/*
 * Carries the user name, current password and new password for a password change as capitalized
 * fields with plain getters and setters, and does not check that the new password differs from the
 * old one.
 */
package modelClasses.requests;

/**
 * A driver's new password.
 */
public class ChangePasswordRequest {

    private String Username;
    private String Password;
    private String NewPassword;

    public String getUsername() {
        return Username;
    }

    public void setUsername(String Username) {
        this.Username = Username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public String getNewPassword() {
        return NewPassword;
    }

    public void setNewPassword(String NewPassword) {
        this.NewPassword = NewPassword;
    }
}
