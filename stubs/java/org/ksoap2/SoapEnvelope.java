package org.ksoap2;

/**
 * Stand-in for ksoap2-android, which the registry does not serve: a SOAP envelope of the given
 * version; the request goes out and the response comes back through it.
 */
public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
