package apollo.hos;

import utils.MyActivity;

/**
 * The screen DiagnosticActivity opens when the driver has unidentified driving events to review. Its content is
 * not part of this code.
 */
public class UnidentifiedListActivity extends MyActivity {
}
