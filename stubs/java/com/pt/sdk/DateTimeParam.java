package com.pt.sdk;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the date and time of an event.
 */
public class DateTimeParam {
}
