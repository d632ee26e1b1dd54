/*
 * Holds one DVIR report in two forms. For local use it keeps ids, file name, status, signer names
 * and signature image files; for the server it keeps three SignerData objects with Base64
 * signatures. convertReportServiceToReportRequest fills the ids and file name from a server-listed
 * ReportData. getSignatureList hands back the signature files present, in signing order, capped by
 * a progress count.
 */
package modelClasses;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A DVIR report: its id on the server, its driver, the name of its full PDF file, its status and
 * who signed it (driver or co-driver, mechanic, other inspector).
 */
public class ReportService {

    /** A signer of the report as the server takes it: name, HOS id and signature (Base64 JPEG). */
    public static class SignerData {
        /**
         * Starts empty, so a signer with no name reads as an empty string rather than null.
         */
        private String name = "";
        private int hosDriverId;
        /**
         * Null until set.
         */
        private String signature;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getHosDriverId() {
            return hosDriverId;
        }

        public void setHosDriverId(int hosDriverId) {
            this.hosDriverId = hosDriverId;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }

    /** A report as the server lists it. */
    public static class ReportData {
        /**
         * Private with no accessors; the enclosing class reads them directly, which Java allows
         * for a nested class.
         */
        private int HOSDVIRReportId;
        private int HOSDriverId;
        private String FileName;
    }

    private int hosDVIRReportId;
    private int hosDriverId;
    private String fileNameFull;
    private int status;
    private String driverName = "";
    private String mechanicName = "";
    private String carrierName = "";
    /**
     * Null until signed; getSignatureList stops at the first null of the three.
     */
    private File driverSignature;
    private File mechanicSignature;
    private File carrierSignature;
    /**
     * Final and created with the report, so these getters never return null; callers fill a signer
     * by changing it in place.
     */
    private final SignerData driverData = new SignerData();
    private final SignerData mechanicData = new SignerData();
    private final SignerData otherData = new SignerData();

    /**
     * Overwrites only the id, driver id and file name; status, names, signature files and signer
     * data keep their current values.
     */
    public void convertReportServiceToReportRequest(ReportData data) {
        hosDVIRReportId = data.HOSDVIRReportId;
        hosDriverId = data.HOSDriverId;
        fileNameFull = data.FileName;
    }

    public int getHosDVIRReportId() {
        return hosDVIRReportId;
    }

    public void setHosDVIRReportId(int hosDVIRReportId) {
        this.hosDVIRReportId = hosDVIRReportId;
    }

    public int getHosDriverId() {
        return hosDriverId;
    }

    public void setHosDriverId(int hosDriverId) {
        this.hosDriverId = hosDriverId;
    }

    public String getFileNameFull() {
        return fileNameFull;
    }

    public void setFileNameFull(String fileNameFull) {
        this.fileNameFull = fileNameFull;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getMechanicName() {
        return mechanicName;
    }

    public void setMechanicName(String mechanicName) {
        this.mechanicName = mechanicName;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public File getDriverSignature() {
        return driverSignature;
    }

    public void setDriverSignature(File driverSignature) {
        this.driverSignature = driverSignature;
    }

    public File getMechanicSignature() {
        return mechanicSignature;
    }

    public void setMechanicSignature(File mechanicSignature) {
        this.mechanicSignature = mechanicSignature;
    }

    public File getCarrierSignature() {
        return carrierSignature;
    }

    public void setCarrierSignature(File carrierSignature) {
        this.carrierSignature = carrierSignature;
    }

    public SignerData getDriverData() {
        return driverData;
    }

    public SignerData getMechanicData() {
        return mechanicData;
    }

    public SignerData getOtherData() {
        return otherData;
    }

    /**
     * The signature files in signing order (driver or co-driver, mechanic, other inspector), up
     * to the first one missing, at most as many as the DVIRStatus code given.
     */
    public List<File> getSignatureList(int progress) {
        List<File> signatures = new ArrayList<>();
        // The order of this array is the signing order the result follows.
        for (File signature : new File[]{driverSignature, mechanicSignature, carrierSignature}) {
            // The null test comes first, so a missing signature ends the list even when the count
            // allows more. With all three files set, progress 2 gives driver and mechanic, and
            // progress 0 or below gives an empty list. With the mechanic file null, progress 3
            // gives the driver file only.
            if (signature == null || signatures.size() >= progress) {
                break;
            }
            signatures.add(signature);
        }
        return signatures;
    }
}
