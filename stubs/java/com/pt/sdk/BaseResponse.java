package com.pt.sdk;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: an answer to a request, with its status and key values.
 */
public class BaseResponse {

    public enum Key { VIN }

    private final int status;
    private final Map<Key, String> values = new EnumMap<>(Key.class);

    public BaseResponse(int status) {
        this.status = status;
    }

    /** 0 when the request succeeded. */
    public int getStatus() {
        return status;
    }

    public boolean containsKey(Key key) {
        return values.containsKey(key);
    }

    public String getValue(Key key) {
        return values.get(key);
    }

    public void setValue(Key key, String value) {
        values.put(key, value);
    }
}
