/*
 * Captures a handwritten signature for one role of the shared inspection report and stores it on
 * that report as a JPEG file plus Base64 text. onCreate reads the "ReportProgress" and
 * "InspectorName" extras to pick the role and the name. If a signature is already stored for that
 * role, it shows it with a sign-again option; otherwise it shows the signature pad. Saving
 * flattens the pad bitmap through saveBitmapToJPGNew, and addSignatureToGallery then writes the
 * name, file and encoded image into the static VsDVIRInspectionActivity.report, which must exist
 * before this screen opens.
 */
package helios.hos.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import apollo.hos.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import modelClasses.Driver;

import utils.Core;
import utils.LocaleManager;
import utils.MySingleton;
import utils.Utils;

public class VsSignatureActivity extends AppCompatActivity {
    private SignaturePad mSignaturePad;
    private AppCompatImageView acivSignature;
    private LinearLayoutCompat llSignAgain;
    private MaterialButton mbClear, mbSave;
    /**
     * Starts as the driver role and is replaced only when the intent carries "ReportProgress";
     * addSignatureToGallery, the title and the stored-signature lookup all branch on it.
     */
    private int reportProgress = Core.DVIRStatus.CERTIFIED_BY_DRIVER.getCode();
    /**
     * Name written into the report on save; it stays empty when no matching driver or extra
     * exists, and may become null from a null "InspectorName" extra, which the title code guards
     * against.
     */
    private String inspectorName = "";

    /**
     * The report keeps each name twice, as a flat field and inside a per-role data object, so this
     * helper and the two below set both to keep them in step.
     */
    private void setCarrierName(String name) {
        VsDVIRInspectionActivity.report.setCarrierName(name);
        VsDVIRInspectionActivity.report.getOtherData().setName(name);
    }

    private void setDriverName(String name) {
        VsDVIRInspectionActivity.report.setDriverName(name);
        VsDVIRInspectionActivity.report.getDriverData().setName(name);
    }

    private void setMechanicName(String name) {
        VsDVIRInspectionActivity.report.setMechanicName(name);
        VsDVIRInspectionActivity.report.getMechanicData().setName(name);
    }

    // Method to store the signature to gallery
    public boolean addSignatureToGallery(Bitmap signature, String name) {
        // Turns true only after a JPEG is written; an IOException from saveBitmapToJPGNew leaves
        // it false, so the save click shows an error toast instead of finishing.
        boolean result = false;
        try {

            // Used only in the mechanic and other-inspector file names, so each save of those
            // roles creates a new file name, e.g. "SIGN_ShopTech_1700000000.jpg".
            long timeSeconds = System.currentTimeMillis() / 1000;

            /*
             *Driver Signature
             * */
            if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_DRIVER.getCode()) {
                setDriverName(name);
                String encodedString;
                Driver activeDriver = MySingleton.getInstance().getActiveDriver();

                // With no active driver the id falls back to 0, giving the file SIGN_0.jpg and
                // storing id 0 on the driver data.
                int driverId = activeDriver != null ? activeDriver.getHosDriverId() : 0;
                // The driver file name depends only on the id, so signing again reuses the same
                // path; onCreate matches exactly this name to recognise an existing signature.
                File photo = new File(Utils.getAlbumStorageDirHOS(), String.format("SIGN_%s.jpg", driverId));
                encodedString = saveBitmapToJPGNew(signature, photo);
                result = true;

                VsDVIRInspectionActivity.report.setDriverSignature(photo);
                VsDVIRInspectionActivity.report.getDriverData().setSignature(encodedString);
                VsDVIRInspectionActivity.report.getDriverData().setHosDriverId(driverId);
            }
            /*
             *Co-Driver Signature
             * */
            else if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_CO_DRIVER.getCode()) {
                // The co-driver branch writes into the same driver fields as the driver branch, so
                // it replaces any driver name, file, signature and id already there.
                setDriverName(name);
                String encodedString;

                Driver coDriver = MySingleton.getInstance().getCoDriver();
                int coDriverId = coDriver != null ? coDriver.getHosDriverId() : 0;
                File photo = new File(Utils.getAlbumStorageDirHOS(), String.format("SIGN_%s.jpg", coDriverId));
                encodedString = saveBitmapToJPGNew(signature, photo);
                result = true;

                VsDVIRInspectionActivity.report.setDriverSignature(photo);
                VsDVIRInspectionActivity.report.getDriverData().setSignature(encodedString);
                VsDVIRInspectionActivity.report.getDriverData().setHosDriverId(coDriverId);
            }
            /*
             *Mechanic Signature
             * */
            else if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_MECHANIC.getCode()) {
                setMechanicName(name);
                String encodedString;

                // Uses the mechanic name just set by setMechanicName, trimmed and with spaces
                // removed; e.g. "Shop Tech" at 1700000000 gives SIGN_ShopTech_1700000000.jpg.
                File photo = new File(Utils.getAlbumStorageDirHOS(), String.format("SIGN_%s_%s.jpg", VsDVIRInspectionActivity.report.getMechanicName().trim().replace(" ", ""), String.valueOf(timeSeconds)));
                encodedString = saveBitmapToJPGNew(signature, photo);
                result = true;

                VsDVIRInspectionActivity.report.setMechanicSignature(photo);
                VsDVIRInspectionActivity.report.getMechanicData().setSignature(encodedString);
            }
            /*
             *Other Inspector Signature
             * */
            else {
                // Every code other than the three above lands here, CERTIFIED_BY_OTHER included,
                // and fills the carrier and other-party fields.
                setCarrierName(name);
                String encodedString;
                File photo = new File(Utils.getAlbumStorageDirHOS(), String.format("SIGN_%s_%s.jpg", VsDVIRInspectionActivity.report.getCarrierName().trim().replace(" ", ""), String.valueOf(timeSeconds)));
                encodedString = saveBitmapToJPGNew(signature, photo);
                result = true;

                VsDVIRInspectionActivity.report.setCarrierSignature(photo);
                VsDVIRInspectionActivity.report.getOtherData().setSignature(encodedString);
                // Only for CERTIFIED_BY_OTHER, when the mechanic has no signature and an empty
                // name and VsDVIRInspectionActivity.notMechanicReview is set, the same file and
                // encoded image also fill the mechanic slot.
                if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_OTHER.getCode() && VsDVIRInspectionActivity.report.getMechanicSignature() == null && VsDVIRInspectionActivity.report.getMechanicName().length() == 0 && VsDVIRInspectionActivity.notMechanicReview) {
                    setMechanicName(name);
                    VsDVIRInspectionActivity.report.setMechanicSignature(photo);
                    VsDVIRInspectionActivity.report.getMechanicData().setSignature(encodedString);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the context through LocaleManager before anything is inflated, so every string and
        // resource resolves in the locale it selects.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Same slide animation as after a successful save, so the screen leaves the same way on
        // both paths.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vs_signature);
        ActionBar actionBar = getSupportActionBar();
        // Throws a NullPointerException at once if the theme supplies no action bar, since the up
        // button is enabled on it next.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mSignaturePad = findViewById(R.id.signature_pad);
        acivSignature = findViewById(R.id.acivSignature);
        llSignAgain = findViewById(R.id.llSignAgain);
        mbClear = findViewById(R.id.mbClear);
        mbSave = findViewById(R.id.mbSave);
        TextView tvSubText = findViewById(R.id.signature_pad_description);

        /*
         *Check current driver's ruleSet
         * */
        Driver driver = MySingleton.getInstance().getActiveDriver();
        Driver coDriver = MySingleton.getInstance().getCoDriver();
        // If either the driver or the co-driver has rule set 5 or 6, the description switches to
        // the declaration text; otherwise the layout's own text stays.
        if (driver != null) {
            if (driver.getRuleSet() == 5 || driver.getRuleSet() == 6)
                tvSubText.setText(getString(R.string.text_declare));
        }
        if (coDriver != null) {
            if (coDriver.getRuleSet() == 5 || coDriver.getRuleSet() == 6)
                tvSubText.setText(getString(R.string.text_declare));
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("ReportProgress")) {
                    reportProgress = intent.getIntExtra("ReportProgress", Core.DVIRStatus.CERTIFIED_BY_DRIVER.getCode());

                    // Picks the stored file for this role: driver and co-driver use entry 0 only
                    // when its name is their SIGN_<id>.jpg, the mechanic uses entry 1 and the
                    // other inspector entry 2, each only when the list is long enough.
                    if (!VsDVIRInspectionActivity.report.getSignatureList(reportProgress).isEmpty()) {
                        File signatureFile = null;

                        if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_DRIVER.getCode()) {
                            // A file for another id, e.g. SIGN_12.jpg while the active driver is
                            // 34, is ignored, so the empty pad appears instead.
                            if (driver != null && VsDVIRInspectionActivity.report.getSignatureList(reportProgress).get(0).getName().equalsIgnoreCase("SIGN_" + driver.getHosDriverId() + ".jpg")) {
                                signatureFile = VsDVIRInspectionActivity.report.getSignatureList(reportProgress).get(0);
                            }
                        } else if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_CO_DRIVER.getCode()) {
                            if (coDriver != null && VsDVIRInspectionActivity.report.getSignatureList(reportProgress).get(0).getName().equalsIgnoreCase("SIGN_" + coDriver.getHosDriverId() + ".jpg")) {
                                signatureFile = VsDVIRInspectionActivity.report.getSignatureList(reportProgress).get(0);
                            }
                        } else if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_MECHANIC.getCode()) {
                            if (VsDVIRInspectionActivity.report.getSignatureList(reportProgress).size() > 1) {
                                signatureFile = VsDVIRInspectionActivity.report.getSignatureList(reportProgress).get(1);
                            }
                        } else if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_OTHER.getCode()) {

                            if (VsDVIRInspectionActivity.report.getSignatureList(reportProgress).size() > 2) {
                                signatureFile = VsDVIRInspectionActivity.report.getSignatureList(reportProgress).get(2);
                            }
                        }

                        if (signatureFile != null) {
                            // Both the disk and memory caches are bypassed because the driver file
                            // path is reused across saves; a cached image could show an earlier
                            // signature.
                            Glide.with(this)
                                    .load(signatureFile)
                                    .fitCenter()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .into(acivSignature);

                            // An existing signature is shown read-only, with the pad and both
                            // buttons hidden until the sign-again row is tapped.
                            mSignaturePad.setVisibility(View.GONE);
                            mbClear.setVisibility(View.GONE);
                            mbSave.setVisibility(View.GONE);
                            acivSignature.setVisibility(View.VISIBLE);
                            llSignAgain.setVisibility(View.VISIBLE);
                        } else {
                            acivSignature.setVisibility(View.GONE);
                            llSignAgain.setVisibility(View.GONE);
                            mSignaturePad.setVisibility(View.VISIBLE);
                            mbClear.setVisibility(View.VISIBLE);
                            mbSave.setVisibility(View.VISIBLE);
                        }

                    }
                }


                // Names are filled only when the intent has extras: the driver roles build the
                // name from the Driver records, the mechanic and other roles take the
                // "InspectorName" extra, and any other code keeps "".
                if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_DRIVER.getCode()) {
                    inspectorName = driver != null ? driver.getFirstName() + " " + driver.getLastName() : "";
                } else if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_CO_DRIVER.getCode()) {
                    inspectorName = coDriver != null ? coDriver.getFirstName() + " " + coDriver.getLastName() : "";
                } else {
                    if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_MECHANIC.getCode() || reportProgress == Core.DVIRStatus.CERTIFIED_BY_OTHER.getCode()) {
                        if (bundle.containsKey("InspectorName")) {
                            inspectorName = intent.getStringExtra("InspectorName");
                        }
                    }
                }
            }
        }

        if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_MECHANIC.getCode()) {
            setTitle(getString(R.string.mechanic_signature) + " " + (inspectorName != null ? inspectorName : ""));
        } else if (reportProgress == Core.DVIRStatus.CERTIFIED_BY_OTHER.getCode()) {
            setTitle(getString(R.string.text_inspector_signature) + " " + (inspectorName != null ? inspectorName : ""));
        } else {
            setTitle(getString(R.string.driver_signature) + " " + (inspectorName != null ? inspectorName : ""));

        }


        // Clearing the pad also fires onClear below, which disables both buttons again.
        mbClear.setOnClickListener(v -> mSignaturePad.clear());

        mbSave.setOnClickListener(v -> {
            // The pad returns a bitmap with a transparent background, which saveBitmapToJPGNew
            // lays over white before encoding.
            Bitmap bitmap = mSignaturePad.getTransparentSignatureBitmap();
            // On failure the screen stays open with the pad content intact, so the user can retry.
            if (addSignatureToGallery(bitmap, inspectorName)) {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            } else {
                Toast.makeText(VsSignatureActivity.this, getString(R.string.error_unable_to_store_signature), Toast.LENGTH_SHORT).show();
            }

        });

        // Only the views change here; the stored file and report fields stay until a new save
        // replaces them.
        llSignAgain.setOnClickListener(v -> {
            acivSignature.setVisibility(View.GONE);
            llSignAgain.setVisibility(View.GONE);
            mSignaturePad.setVisibility(View.VISIBLE);
            mbClear.setVisibility(View.VISIBLE);
            mbSave.setVisibility(View.VISIBLE);
        });

        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onClear() {
                // Save and Clear stay disabled while the pad is empty, so an empty pad cannot be
                // stored through the button.
                mbClear.setEnabled(false);
                mbClear.setTextColor(getResources().getColor(R.color.statusDisabledTextColor));
                mbSave.setEnabled(false);
                mbSave.setTextColor(getResources().getColor(R.color.statusDisabledTextColor));
            }

            @Override
            public void onSigned() {
                // The first stroke re-enables both buttons and restores their normal colours.
                mbClear.setEnabled(true);
                mbClear.setTextColor(getResources().getColor(R.color.cancelTextColor));
                mbSave.setEnabled(true);
                mbSave.setTextColor(getResources().getColor(R.color.saveTextColor));
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button reports RESULT_OK even when nothing was saved, while the hardware back
            // path sets no result.
            setResult(RESULT_OK);
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public String saveBitmapToJPGNew(Bitmap bitmap, File photo) throws IOException {
        String encodedImage = "";
        try {
            // Any earlier file at this path is removed before the stream rewrites it; the boolean
            // that delete returns is not checked.
            if (photo.exists()) {
                photo.delete();
            }
            // Create a new bitmap with the same dimensions as the original
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            // Create a canvas with white background
            Canvas canvas = new Canvas(newBitmap);
            // JPEG has no alpha channel, so the canvas is filled white first and the strokes land
            // on a white background instead of transparent pixels.
            canvas.drawColor(android.graphics.Color.WHITE);

            // Draw original bitmap over the white background
            canvas.drawBitmap(bitmap, 0, 0, null);

            // Save the bitmap as JPEG
            try (FileOutputStream newOut = new FileOutputStream(photo)) {

                // Compresses at quality 100, and this one byte array feeds both the file and the
                // returned text.
                byte[] imgByte = Utils.GeByteFromBitmap(newBitmap, Bitmap.CompressFormat.JPEG, 100);
                newOut.write(imgByte);

                // The returned Base64 text encodes the same JPEG bytes that were written to disk.
                // If any step throws, the error is logged and the caller gets an IOException.
                encodedImage = Base64.encodeToString(imgByte, Base64.DEFAULT);
            }
        } catch (Exception e) {
            // Logs the message to Crashlytics before wrapping, so failures from decode, drawing or
            // writing all reach the caller as IOException.
            FirebaseCrashlytics.getInstance().log(e.getMessage());
            throw new IOException(e);
        }
        return encodedImage;
    }
}
