package modelClasses.responses;

/**
 * A driver's data on the server: code 0 when there is none.
 */
public class LoginDataResponse {

    private int code;
    private DriverResponse hosDriver;

    public int getCode() {
        return code;
    }

    public DriverResponse getHosDriver() {
        return hosDriver;
    }
}
