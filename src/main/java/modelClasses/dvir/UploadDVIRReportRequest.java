package modelClasses.dvir;

import android.util.Base64;

import modelClasses.ReportService;

/**
 * A DVIR report as the server takes it, with its image in Base64.
 */
public class UploadDVIRReportRequest {

    private int HOSDVIRReportId;
    private int HOSDriverId;
    private String FileName;
    private String Image;

    public void convertReportServiceToReportRequest(ReportService report, byte[] image) {
        HOSDVIRReportId = report.getHosDVIRReportId();
        HOSDriverId = report.getHosDriverId();
        FileName = report.getFileNameFull();
        Image = image != null ? Base64.encodeToString(image, Base64.NO_WRAP) : null;
    }
}
