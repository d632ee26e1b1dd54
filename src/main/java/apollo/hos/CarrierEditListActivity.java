package apollo.hos;

import utils.MyActivity;

/**
 * The screen DiagnosticActivity opens when the driver has carrier edits to review. Its content is
 * not part of this code.
 */
public class CarrierEditListActivity extends MyActivity {
}
