/*
 * Plain holder for a server notification: the driver it targets, its title, its message and its
 * send date.
 */
package modelClasses;

/**
 * A notification the server sent to a driver.
 */
public class Notification {

    private int hosDriverId;
    private String title;
    private String message;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String date;

    public int getHosDriverId() {
        return hosDriverId;
    }

    public void setHosDriverId(int hosDriverId) {
        this.hosDriverId = hosDriverId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    /**
     * Kept as text; nothing here parses or checks the format, so a malformed date is stored as it
     * is.
     */
    public void setDate(String date) {
        this.date = date;
    }
}
