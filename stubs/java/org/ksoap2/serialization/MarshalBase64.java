package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2-android: lets an envelope carry byte[] parameters, in Base64.
 */
public class MarshalBase64 {

    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
