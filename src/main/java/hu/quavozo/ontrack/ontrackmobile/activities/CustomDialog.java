/*
 * Shows one of four modal alerts, chosen by the EXTRA_OPERATION string of the launching intent,
 * and finishes itself when the user answers. onCreate only sets the layout and an error title. The
 * alert is built in a task posted 200 ms after each onResume, and the alert field records that it
 * exists, so later resumes do nothing. Each button closes the activity, sends the user to the home
 * screen, or opens this app's store page. A missing or unknown operation finishes the activity
 * without showing anything.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;

public class CustomDialog extends Activity {
    /**
     * Values callers put into EXTRA_OPERATION; each selects one branch of the delayed task in
     * onResume. Only OPERATION_error shows the EXTRA_MESSAGE text, while the other three show
     * fixed string resources.
     */
    public static final String OPERATION_error = "error";
    public static final String OPERATION_unregisteredUser = "unregisteredUser";
    public static final String OPERATION_playServicesNotAvailable = "playServicesNotAvailable";
    public static final String OPERATION_unsupportedMobileVersion = "unsupportedMobileVersion";

    /**
     * Extra keys read from the launching intent in onResume; EXTRA_MESSAGE is ignored unless the
     * operation is OPERATION_error.
     */
    public static final String EXTRA_OPERATION = "EXTRA_OPERATION";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_dialog);

        setTitle(getString(R.string.error));
    }

    /**
     * Null until the delayed task creates the dialog; once set, every later resume returns early,
     * so the alert is neither rebuilt nor shown twice.
     */
    private AlertDialog alert;

    @Override
    protected void onResume() {
        super.onResume();

        //kis késleltetéssel jelenítjük meg a kért dialógust
        new Handler().postDelayed(() -> {
            // This task runs 200 ms after every onResume. The alert is built once, and not for an
            // activity that is already gone.
            if (alert != null || isFinishing() || isDestroyed()) {
                return;
            }
            // Without an intent or an EXTRA_OPERATION extra, the else branch at the end finishes
            // the activity without a dialog.
            Intent intent = getIntent();
            if (null != intent && intent.hasExtra(EXTRA_OPERATION)) {
                String operation = intent.getStringExtra(EXTRA_OPERATION);
                String message = intent.getStringExtra(EXTRA_MESSAGE);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so back presses and outside taps do not dismiss it; only a
                // button closes it, and every button handler ends in finish.
                builder.setCancelable(false);

                if (OPERATION_unsupportedMobileVersion.equals(operation)) { //frissítés a Play áruházból vagy kilépés a kezdőképernyőre
                    builder.setMessage(getString(R.string.unsupportedMobileVersion));
                    builder.setPositiveButton(R.string.update, (dialog, id) -> {
                        PackageInfo info = Common.getPackageInfo(this);
                        // Builds a market details link for this app's own package name, taken from
                        // the package info.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + info.packageName));
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The store page opens only when some installed activity resolves the
                        // intent; the dialog activity finishes either way.
                        if (marketIntent.resolveActivity(this.getPackageManager()) != null) {
                            this.startActivity(marketIntent);
                        }
                        finish();
                    });
                    builder.setNegativeButton(R.string.quit, (dialog, id) -> {
                        // Quit starts the launcher (ACTION_MAIN with CATEGORY_HOME) in a new task,
                        // so the user lands on the home screen, then closes this activity.
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                        finish();
                    });
                } else if (OPERATION_unregisteredUser.equals(operation)) {
                    builder.setMessage(getString(R.string.unregisteredUser)).setCancelable(false).setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                        finish();
                    });
                } else if (OPERATION_error.equals(operation)) { //a kapott hibaüzenet megjelenítése
                    // The message is shown exactly as received; OK only closes this activity and
                    // returns to whatever was beneath it.
                    builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, (dialog, id) -> finish());
                } else if (OPERATION_playServicesNotAvailable.equals(operation)) {
                    builder.setMessage(getString(R.string.playServicesNotAvailable)).setCancelable(false).setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                        finish();
                    });
                } else {
                    // An operation value matching none of the four constants closes the activity;
                    // the return skips creating and showing an alert.
                    finish();
                    return;
                }
                alert = builder.create();
                // The window type is set before show(), so the alert's window is added as an
                // application panel.
                alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                alert.show();
            } else {
                finish();
            }
        }, 200);
    }
}
