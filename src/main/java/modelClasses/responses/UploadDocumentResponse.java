package modelClasses.responses;

/**
 * The id the server gave an uploaded document.
 */
public class UploadDocumentResponse {

    private int code;
    private int hosDocumentId;

    public int getCode() {
        return code;
    }

    public int getHosDocumentId() {
        return hosDocumentId;
    }
}
