package com.pt.sdk;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the tracker's settings.
 */
public enum SystemVar {
    PERIODIC_EVENT_GAP
}
