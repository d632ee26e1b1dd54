package modelClasses.event;

/**
 * What every log record has: its id on the server, its driver, its kind (a Core.HeaderType
 * ordinal) and its time (seconds).
 */
public class Header {

    private int hosHeaderId;
    private int hosDriverId;
    private int type;
    private long timestamp;

    public int getHosHeaderId() {
        return hosHeaderId;
    }

    public void setHosHeaderId(int hosHeaderId) {
        this.hosHeaderId = hosHeaderId;
    }

    public int getHosDriverId() {
        return hosDriverId;
    }

    public void setHosDriverId(int hosDriverId) {
        this.hosDriverId = hosDriverId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
