package com.pt.sdk;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: a message to or from the tracker, with its type and key values.
 */
public class BaseRequest {

    public enum Key { LIVE_EVENT, ENG_HOURS, ODO, RPM, VELO, SEQ, DATE }

    public enum Type {
        EVENT("EVENT"),
        COMMAND("COMMAND");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public String mType;
    private final Map<Key, String> values = new EnumMap<>(Key.class);

    public BaseRequest(Type type) {
        mType = type.value();
    }

    /** The value of the key, "" when the message has none. */
    public String getValue(Key key) {
        String value = values.get(key);
        return value != null ? value : "";
    }

    public void setValue(Key key, String value) {
        values.put(key, value);
    }
}
