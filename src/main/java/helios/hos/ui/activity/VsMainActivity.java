package helios.hos.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's main screen, where the other screens lead. Its content is not part of this code.
 */
public class VsMainActivity extends AppCompatActivity {
}
