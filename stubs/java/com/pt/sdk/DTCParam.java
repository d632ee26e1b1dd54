package com.pt.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PT tracker SDK, which the registry does not serve: the trouble codes of one vehicle bus and the malfunction lamp.
 */
public class DTCParam {

    public enum BusType { J1708, J1939, OBD_II }

    public boolean mil;
    public BusType busType;
    public List<String> codes = new ArrayList<>();
}
