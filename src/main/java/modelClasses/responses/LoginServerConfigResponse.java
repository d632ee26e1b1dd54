package modelClasses.responses;

/**
 * The server configuration for a driver: the HOS service URL to use.
 */
public class LoginServerConfigResponse {

    private int code;
    private String message;
    private String urlHos;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getUrlHos() {
        return urlHos;
    }
}
