package modelClasses.responses;

/**
 * The outcome of a password change: code 1 changed, 0 refused.
 */
public class ChangePasswordResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
