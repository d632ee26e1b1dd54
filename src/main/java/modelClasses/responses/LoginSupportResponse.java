package modelClasses.responses;

/**
 * The outcome of a support user login.
 */
public class LoginSupportResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
