package utils;

import java.io.File;

/**
 * Shared enums of the app. Where an ordinal is stored or sent to the server, new constants go
 * last so the order stays fixed.
 */
public class Core {

    /** Device families by the name they advertise; the name is sent to the server. */
    public enum BTDeviceType {
        UNKNOWN,
        ATBS,
        AX,
        AX11,
        AK,
        BLUE_LINK,
        ELD4U,
        GEOMETRIS,
        GNX,
        GX6,
        HARPBT_XIRGO_6300,
        IOSIX,
        KT,
        LAIRD,
        LMU,
        LMU3640,
        LMU3640M,
        PT,
        PT40,
        RAVEN,
        STARTLINK,
        SYRUS,
        TELTONIKA,
        VNA,
        XIRGO_2500
    }

    /** Why a transfer is queued; its ordinal is stored and sent as the transfer's motive. */
    public enum TransferMotive {
        ADD_EVENT,
        DOWNLOAD_DRIVER_DOCUMENTS,
        UPDATE_TOKEN,
        ELD_CONNECTION,
        UPDATE_DRIVER,
        UPDATE_HOS_CLIENT
    }

    /** The folder of the HOS files the app downloads, such as DVIR PDFs. */
    public static String getStoragePathHosFolder() {
        return new File(MyApplication.GetAppContext().getExternalFilesDir(null), "HOS").getAbsolutePath();
    }

    /** ELD data diagnostic event codes. */
    public enum DiagnosticCode {
        POWER("1"),
        ENGINE_SYNC("2"),
        MISSING_DATA("3"),
        DATA_TRANSFER("4"),
        UNIDENTIFIED_DRIVING_RECORDS("5");

        private final String code;

        DiagnosticCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** ELD malfunction codes. */
    public enum MalfunctionCode {
        POWER("P"),
        ENGINE_SYNC("E"),
        DATA_RECORDING("R"),
        POSITIONING("L");

        private final String code;

        MalfunctionCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** What a stored schedule checks; its ordinal is the schedule's type. */
    public enum ScheduleType {
        POWER_DIAGNOSTIC,
        ENGINE_SYNC_DIAGNOSTIC,
        UNIDENTIFIED_DRIVING_RECORDS_DIAGNOSTIC,
        POWER_MALFUNCTION,
        ENGINE_SYNC_MALFUNCTION,
        DATA_RECORDING_MALFUNCTION,
        POSITIONING_MALFUNCTION
    }

    /** Who has signed a DVIR report. */
    public enum DVIRStatus {
        CERTIFIED_BY_DRIVER(1),
        CERTIFIED_BY_CO_DRIVER(2),
        CERTIFIED_BY_MECHANIC(3),
        CERTIFIED_BY_OTHER(4);

        private final int code;

        DVIRStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** Driving jurisdictions; 0 is unset. */
    public enum JurisdictionCoordinates {
        USA(1, "USA"),
        CANADA_SOUTH(2, "Canada, south of 60°N"),
        CANADA_NORTH(3, "Canada, north of 60°N");

        private final int code;
        private final String value;

        JurisdictionCoordinates(int code, String value) {
            this.code = code;
            this.value = value;
        }

        public int getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }
    }

    /** Vehicle bus a DTC comes from; its ordinal is the DTC's type. */
    public enum ECMBusType {
        UNKNOWN,
        J1708,
        J1939,
        ODBII
    }

    /** Kind of a log header; its ordinal is stored as the event's type. */
    public enum HeaderType {
        EVENT_BEFORE_EXEMPT
    }
}
