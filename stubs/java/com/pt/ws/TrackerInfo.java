package com.pt.ws;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the tracker's serial, firmware and product.
 */
public class TrackerInfo {

    public static class Mvi {
        public String text;
    }

    public String SN;
    public Mvi mvi = new Mvi();
    public String product;
}
