package helios.hos.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The vehicle profile screen, where the other screens lead. Its content is not part of this code.
 */
public class VsVehicleProfileActivity extends AppCompatActivity {
}
