/*
 * Holds one diagnostic trouble code list from the device, with its parameter ID, source address,
 * lamp and flash values. The J1939 flag is worked out here the same way RavenELD works it out for
 * each RavenDTC, so the list and its entries agree.
 */
package com.raven.ravensdk;

import com.galnerex.raven.RavenObd;

import java.util.ArrayList;
import java.util.List;

public class RavenDTCList {

    private final RavenObd.OBDParameterID pid;
    private final long sourceAddress;
    private final int lamp;
    private final int flash;
    private final boolean j1939;

    private List<RavenDTC> dtcList;

    public RavenDTCList(RavenObd.OBDParameterID pid, long sourceAddress, int lamp, int flash, ArrayList dtcList) {
        this.pid = pid;
        this.sourceAddress = sourceAddress;
        this.lamp = lamp;
        this.flash = flash;
        // True only for J1939_DM1.
        this.j1939 = pid == RavenObd.OBDParameterID.J1939_DM1;
        // Keeps the given list itself rather than a copy.
        this.dtcList = dtcList;
    }

    public List<RavenDTC> getDtcList() {
        return dtcList;
    }

    public int getFlash() {
        return flash;
    }

    public int getLamp() {
        return lamp;
    }

    /**
     * Returns the enum's protocol number rather than the enum.
     */
    public long getPid() {
        return pid.getNumber();
    }

    public long getSourceAddress() {
        return sourceAddress;
    }

    public boolean isJ1939() {
        return j1939;
    }
}
