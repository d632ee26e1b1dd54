package modelClasses;

/**
 * A check the ELD repeats until its malfunction or diagnostic clears: its kind (a
 * Core.ScheduleType ordinal), when it started and last ran (seconds).
 */
public class Schedule {

    private final int type;
    private final int status;
    private final long startTimestamp;
    private final long lastTimestamp;
    private final String data;
    private final String description;

    public Schedule(int type, int status, long startTimestamp, long lastTimestamp, String data, String description) {
        this.type = type;
        this.status = status;
        this.startTimestamp = startTimestamp;
        this.lastTimestamp = lastTimestamp;
        this.data = data;
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public String getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }
}
