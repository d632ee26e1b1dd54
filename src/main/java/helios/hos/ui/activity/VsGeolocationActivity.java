package helios.hos.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The place picker the driver profile opens for an event's location. Its content is not part of
 * this code.
 */
public class VsGeolocationActivity extends AppCompatActivity {
}
