package modelClasses.responses;

/**
 * The outcome of a server action: code 1 done, 0 failed.
 */
public class ActionResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
