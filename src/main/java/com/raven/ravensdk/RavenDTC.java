package com.raven.ravensdk;

import com.raven.ravensdk.util.Logger;

/**
 * A diagnostic trouble code with its occurrence count. SPN and FMI are decoded only for J1939
 * codes; otherwise both return -1.
 */
public class RavenDTC {

    private final Logger logger = Logger.getInstance();

    private final String code;

    private final boolean j1939;

    private final int count;

    public RavenDTC(String code, int count, boolean j1939) {
        this.code = code;
        this.count = count;
        this.j1939 = j1939;
    }

    public String getCode() {
        return this.code;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Returns -1 when not J1939 or when the code has no hex characters after its first five. For
     * example, "0006E03" gives FMI 3.
     */
    public int getFMI() {
        if (this.j1939) {
            try {
                return Integer.parseUnsignedInt(code.substring(5), 16); // hex characters after the first five
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                logger.e("RavenDTC", String.format("error processing code into fmi: %s", code));
            }
        }
        return -1;
    }

    /**
     * For the same "0006E03", the first five hex characters give SPN 0x6E = 110. A code shorter
     * than five characters, or not hex there, returns -1.
     */
    public int getSPN() {
        if (this.j1939) {
            try {
                return Integer.parseUnsignedInt(code.substring(0, 5), 16); // first five hex characters
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                logger.e("RavenDTC", String.format("error processing code into fmi: %s", code));
            }
        }
        return -1;
    }

    public boolean isJ1939() {
        return j1939;
    }
}
