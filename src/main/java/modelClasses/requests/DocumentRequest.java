package modelClasses.requests;

import modelClasses.document.Document;

import utils.Utils;

/**
 * A driver document as the server takes it, with its file in Base64.
 */
public class DocumentRequest {

    private int HOSDriverId;
    private String Description;
    private long Timestamp;
    private String Image;

    public void convertToDocumentRequest(Document document) {
        HOSDriverId = document.getHosDriverId();
        Description = document.getDescription();
        Timestamp = document.getTimestamp();
        Image = Utils.GetBase64FromFile(document.getFilePath());
    }
}
