/*
 * Carries a status code and a list of ReportService.ReportData items, read only through its
 * getters.
 */
package modelClasses.responses;

import java.util.List;

import modelClasses.ReportService;

/**
 * A tractor's last DVIR reports.
 */
public class ReportsActionResponse {

    private int code;
    private List<ReportService.ReportData> data;

    public int getCode() {
        return code;
    }

    public List<ReportService.ReportData> getData() {
        return data;
    }
}
