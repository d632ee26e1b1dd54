/*
 * Builds the body of the Canadian export through setters only, with no getters, so the values can
 * be read only through the fields themselves, as a serializer that reads fields does.
 */
package modelClasses.requests;

/**
 * The Canadian ELD export e-mail and its files.
 */
public class ExportELDCanadaRequest {

    private int HOSClientId;
    private int HOSDriverId;
    private String FileComment;
    /**
     * A single String rather than a list, so any set of recipients is packed into one value by the
     * caller.
     */
    private String Destinations;
    private String HOSUserName;
    /**
     * Keeps the list reference passed to setFiles, not a copy; each FilesRequest pairs a file name
     * with its body.
     */
    private java.util.List<FilesRequest> Files;
    private String ELDIdentifier;
    private String ELDCertificationId;
    private String Language;

    public void setHOSClientId(int HOSClientId) {
        this.HOSClientId = HOSClientId;
    }

    public void setHOSDriverId(int HOSDriverId) {
        this.HOSDriverId = HOSDriverId;
    }

    public void setFileComment(String FileComment) {
        this.FileComment = FileComment;
    }

    public void setDestinations(String Destinations) {
        this.Destinations = Destinations;
    }

    public void setHOSUserName(String HOSUserName) {
        this.HOSUserName = HOSUserName;
    }

    public void setFiles(java.util.List<FilesRequest> Files) {
        this.Files = Files;
    }

    public void setELDIdentifier(String ELDIdentifier) {
        this.ELDIdentifier = ELDIdentifier;
    }

    public void setELDCertificationId(String ELDCertificationId) {
        this.ELDCertificationId = ELDCertificationId;
    }

    public void setLanguage(String Language) {
        this.Language = Language;
    }
}
