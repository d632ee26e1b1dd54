package modelClasses;

/**
 * A DVIR report: its id on the server, its driver, the name of its full PDF file and its status.
 */
public class ReportService {

    /** A report as the server lists it. */
    public static class ReportData {
        private int HOSDVIRReportId;
        private int HOSDriverId;
        private String FileName;
    }

    private int hosDVIRReportId;
    private int hosDriverId;
    private String fileNameFull;
    private int status;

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
}
