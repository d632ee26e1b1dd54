package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for ksoap2-android: posts a SOAP 1.1 envelope over HTTP(S) with its SOAPAction and reads
 * the operation's result. A failed call throws IOException.
 */
public class HttpTransportSE {

    /**
     * This stub ignores the flag, unlike ksoap2, where debug keeps dumps of the request and the
     * response.
     */
    public boolean debug;
    private final String url;
    private final int timeout;
    private String xmlVersionTag = "";

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write((xmlVersionTag + soap.write()).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
            body = in.readAllBytes();
        }
        // Every result becomes a SoapPrimitive of its text, so a complex result arrives flattened,
        // unlike ksoap2, which builds a SoapObject.
        soap.setResponse(new SoapPrimitive(result(body)));
    }

    /** The text of the first element of the operation's response element. */
    private static String result(byte[] body) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Node response = firstElement(document.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0));
            // A fault throws IOException from call here, whereas in ksoap2 call stores the fault
            // and getResponse throws SoapFault.
            if (response == null || "Fault".equals(response.getLocalName())) {
                throw new IOException("SOAP fault: " + (response != null ? response.getTextContent() : "no response"));
            }
            Node result = firstElement(response);
            return result != null ? result.getTextContent() : "";
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Unreadable SOAP response", ex);
        }
    }

    private static Node firstElement(Node parent) {
        if (parent == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return child;
            }
        }
        return null;
    }
}
