package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

import java.util.Base64;

/**
 * Stand-in for ksoap2-android: writes a SOAP 1.1 request from a SoapObject's parameters and holds
 * the operation's result.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * Neither flag changes what write() produces in this stub, unlike ksoap2, which reads both
     * when serializing.
     */
    public boolean dotNet;
    public boolean implicitTypes;
    boolean base64;
    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * This is an empty body, so adornment attributes are never written, whereas ksoap2 keeps the
     * flag.
     */
    public void setAddAdornments(boolean addAdornments) {
    }

    public void setOutputSoapObject(Object request) {
        this.request = (SoapObject) request;
    }

    /** The operation's result, a SoapPrimitive; null before a call. */
    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    /** The request envelope. */
    public String write() {
        StringBuilder xml = new StringBuilder("<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>");
        xml.append('<').append(request.name).append(" xmlns=\"").append(request.namespace).append("\">");
        for (Object[] property : request.properties) {
            Object value = property[1];
            String text;
            if (value instanceof byte[]) {
                if (!base64) {
                    throw new IllegalStateException("Cannot serialize byte[] without MarshalBase64");
                }
                text = Base64.getEncoder().encodeToString((byte[]) value);
            } else {
                text = value == null ? "" : escape(value.toString());
            }
            xml.append('<').append(property[0]).append('>').append(text).append("</").append(property[0]).append('>');
        }
        xml.append("</").append(request.name).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
