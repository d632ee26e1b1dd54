package helios.hos.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

import modelClasses.ReportService;

/**
 * The DVIR inspection screen: it holds the report being signed. Its content is not part of this
 * code.
 */
public class VsDVIRInspectionActivity extends AppCompatActivity {

    /** The report being inspected and signed. */
    public static ReportService report = new ReportService();

    /** No mechanic reviews this report: the other inspector signs for the mechanic too. */
    public static boolean notMechanicReview;
}
