package bussinessLogic;

/**
 * The server's answer to a transfer: code 1 when it took it.
 */
public class ExecuteJsonResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
