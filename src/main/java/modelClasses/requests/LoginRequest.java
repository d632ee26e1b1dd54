package modelClasses.requests;

/**
 * What LoginTaskController is asked to do: 2 log in, 3 download the ELD events, 4 get the server configuration.
 */
public class LoginRequest {

    private int action;
    private String hosUsername;
    private String password;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getHosUsername() {
        return hosUsername;
    }

    public void setHosUsername(String hosUsername) {
        this.hosUsername = hosUsername;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
