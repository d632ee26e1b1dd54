package modelClasses.event;

/**
 * Who recorded or changed an event; the ordinal is the ELD rule's record origin code.
 */
public enum EventOrigin {
    UNKNOWN,
    AUTOMATICALLY_RECORDED,
    EDITED_ENTERED_BY_DRIVER,
    EDIT_REQUESTED_BY_OTHER_USER,
    ASSUMED_FROM_UNIDENTIFIED_DRIVER
}
