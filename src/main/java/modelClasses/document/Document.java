/*
 * Holds one driver document as a plain mutable bean; DocumentRequest reads its driver id,
 * description and timestamp, and reads the file at filePath into Base64, to build the upload body.
 */
package modelClasses.document;

/**
 * A driver's document: its local id, the id the HOS server gave it, and its file.
 */
public class Document {

    private int documentId;
    /**
     * Kept apart from documentId, which holds the local id; both are ints, so each reads 0 until
     * its setter is called.
     */
    private int hosDocumentId;
    private int hosDriverId;
    private String description;
    private String filePath;
    /** Seconds since the epoch. */
    private long timestamp;

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public int getHosDocumentId() {
        return hosDocumentId;
    }

    public void setHosDocumentId(int hosDocumentId) {
        this.hosDocumentId = hosDocumentId;
    }

    public int getHosDriverId() {
        return hosDriverId;
    }

    public void setHosDriverId(int hosDriverId) {
        this.hosDriverId = hosDriverId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
