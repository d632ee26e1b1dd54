/*
 * Pairs a file name with a body held as a String, so binary content has to be encoded as text,
 * such as Base64, before it is set.
 */
package modelClasses.requests;

/**
 * A file sent with the Canadian ELD export.
 */
public class FilesRequest {

    private String FileName;
    private String FileBody;

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String FileName) {
        this.FileName = FileName;
    }

    public String getFileBody() {
        return FileBody;
    }

    public void setFileBody(String FileBody) {
        this.FileBody = FileBody;
    }
}
