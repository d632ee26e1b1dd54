package modelClasses.responses;

import java.util.List;

import modelClasses.event.Event;

/**
 * The ELD events the server keeps for this device.
 */
public class EventsResponse {

    private List<Event> events;
    private int lastSequenceId;

    public List<Event> getEvents() {
        return events;
    }

    public int getLastSequenceId() {
        return lastSequenceId;
    }
}
