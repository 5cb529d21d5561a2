/*
 * The main screen: it checks the store for a newer version, starts the communication and
 * image-send services, asks for location and then notification permission, and mirrors the
 * communication service's connection status in its buttons and progress bar. Google login (through
 * an account picker) and email/password login both end in tryToLoginAgain, which asks
 * CommunicationServiceManager to log in. The service reports back through onAction, which calls
 * updateStatusAndReact or reactToAction to set which views are shown. Listeners, the
 * LocationUpdatesService binding and a repeating pending-modification timer are set up in onResume
 * and released in onPause. Shared state lives in the static Data and Common classes and in SPUtils
 * storage.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.AccountPicker;
import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.Constants;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.database.ImageCache;
import hu.quavozo.ontrack.ontrackmobile.dialogs.ShipmentTaskTypeChooserDialog;
import hu.quavozo.ontrack.ontrackmobile.models.Account;
import hu.quavozo.ontrack.ontrackmobile.models.LoginData;
import hu.quavozo.ontrack.ontrackmobile.models.Time;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.ImageSendService;
import hu.quavozo.ontrack.ontrackmobile.services.LocationUpdatesService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.ui.login.EmailPasswordInputActivity;
import hu.quavozo.ontrack.ontrackmobile.utils.DownloadImage;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;
import hu.quavozo.ontrack.ontrackmobile.utils.VersionChecker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements CommunicationService.ActionListener so the service can push events into onAction,
 * which moves all handling onto the UI thread before touching views.
 */
public class MainActivity extends Activity implements CommunicationService.ActionListener {

    /**
     * Keys for reactToAction that select which views are shown. Only the first two share their
     * text with service event names, and onAction matches service events by literal strings, not
     * by these constants.
     */
    private static final String ACTION_LOGGING_IN = "ACTION_LOGGING_IN";
    private static final String ACTION_LOGGED_IN = "ACTION_LOGGED_IN";
    private static final String ACTION_LOGGED_OUT = "logged_out";
    private static final String ACTION_CONNECTING = "connecting";
    public static final String ACTION_DISCONNECTED = "disconnected";
    public static final String ACTION_CONNECTED = "connected";
    private static final String ACTION_VEHICLE_CHOSEN = "vehicle_chosen";
    /**
     * Request codes that onActivityResult switches on; the Play Services recovery code leads to a
     * fresh login attempt when its result is OK.
     */
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 2000;
    public static final int REQUEST_CODE_EMAIL_PASSWORD = 999;

    /**
     * Permission request codes used by onRequestPermissionsResult. The vehicle-shipment permission
     * request uses the literal 55 instead of a constant.
     */
    private static final int REQUEST_PERMISSIONS_FINE_LOCATION = 34;
    private static final int REQUEST_PERMISSIONS_NOTIFICATION = 35;


    /**
     * Views whose visibility reactToAction recalculates on every call; name and profilePicture
     * also carry the logged-in user's details.
     */
    private Button bGoogleLogin, bEmailLogin, bLogout, bChooseVehicleShipment, bReceiptOfGoods;
    private TextView name, pbText;
    private ImageView profilePicture;
    private View progressBar;
    private static final String TAG = "MINIMO_MAIN_ACT";

    /**
     * Result code of the Google account picker started by pickUserAccount.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

    /**
     * Used when logout must first pass through MissingStatusActivity; doLogout runs only if that
     * activity returns RESULT_OK.
     */
    private static final int REQUEST_CODE_LOGOUT = 1111;

    /**
     * Set by the service connection callback and cleared in onPause, because unbindService does
     * not trigger onServiceDisconnected.
     */
    private boolean mBound = false;
    /**
     * Repeating check for pending modifications, created in onResume and on connection changes.
     * Each path calls stopTimer or starts fresh, so at most one live timer is held in this field.
     */
    private Timer timer;

    /**
     * Non-null only between onServiceConnected and a disconnect; doLogout checks it before
     * stopping location updates.
     */
    private LocationUpdatesService mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before init and waits up to five seconds on this thread for the latest version, so
        // the rest of onCreate is delayed by that wait.
        checkingForNewVersion();

        init();

        // Published so other code can reach this activity; onDestroy sets it back to null.
        Common.mainActivity = this;
        Common.cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // This listener is registered in onCreate and removed in onDestroy, unlike the others in
        // initListeners, so change notifications are still handled while the activity is paused.
        CommunicationService.clearListeners("ACTION_CHANGE_NOTIFICATION", getClass());
        CommunicationService.addListener("ACTION_CHANGE_NOTIFICATION", this);

        // On Android 8 and later, a failed startService is retried up to four more times. Each
        // retry is scheduled only if the one before it threw, after 200, 300, 400 and then 500 ms,
        // so the last attempt comes about 1.4 s after the first. Below Android 8 there is a single
        // attempt with no catch.
        if (!Common.isCommunicationServiceRunning) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    startService(new Intent(getApplicationContext(), CommunicationService.class));
                    CommunicationServiceManager.getInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Each nested Handler is created on the main thread inside the previous
                    // callback, so every retry also runs on the main looper.
                    new Handler().postDelayed(() -> {
                        try {
                            startService(new Intent(getApplicationContext(), CommunicationService.class));
                            CommunicationServiceManager.getInstance();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            new Handler().postDelayed(() -> {
                                try {
                                    startService(new Intent(getApplicationContext(), CommunicationService.class));
                                    CommunicationServiceManager.getInstance();
                                } catch (Exception e11) {
                                    e11.printStackTrace();
                                    new Handler().postDelayed(() -> {
                                        try {
                                            startService(new Intent(getApplicationContext(), CommunicationService.class));
                                            CommunicationServiceManager.getInstance();
                                        } catch (Exception e111) {
                                            e111.printStackTrace();
                                            new Handler().postDelayed(() -> {
                                                try {
                                                    startService(new Intent(getApplicationContext(), CommunicationService.class));
                                                    CommunicationServiceManager.getInstance();
                                                } catch (Exception e1111) {
                                                    e1111.printStackTrace();
                                                }
                                            }, 500);
                                        }
                                    }, 400);
                                }
                            }, 300);
                        }
                    }, 200);
                }
            } else {
                startService(new Intent(getApplicationContext(), CommunicationService.class));
                CommunicationServiceManager.getInstance();
            }
        }

        // Started on every onCreate, independent of whether the communication service had to be
        // started.
        ImageSendService.startImageSendServiceIfNotRunning(getApplicationContext());
    }

    /**
     * Compares dotted three-part version strings part by part, from most to least significant. For
     * example, installed 1.4.2 against latest 1.5.0: part 0 is equal, part 1 has 4 < 5, so the
     * dialog is posted and the loop stops. Installed 2.0.0 against latest 1.9.9 stops at part 0
     * with no dialog. If either string does not have exactly three parts, nothing happens. A
     * non-numeric part or a timeout throws and ends in the catch.
     */
    private void checkingForNewVersion() {
        VersionChecker versionChecker = new VersionChecker();
        try {
            // get blocks for the async result; if it does not arrive within five seconds, a
            // TimeoutException ends in the catch and no check is made.
            String latestVersion = versionChecker.execute().get(5, TimeUnit.SECONDS);
            if(!"".equals(latestVersion)) {
                Log.d(TAG, "latestVersion: " + latestVersion);
                PackageInfo pinfo = Common.getPackageInfo(this);
                String[] installedParts = pinfo.versionName.split("\\.");
                String[] latestParts = latestVersion.split("\\.");

                if(installedParts.length == 3 && latestParts.length == 3) {
                    for(int i = 0; i < installedParts.length; i++) {
                        if(Integer.parseInt(installedParts[i]) < Integer.parseInt(latestParts[i])) {
                            // The dialog is posted one second later and built on
                            // Common.currentActivity rather than on this activity. It is skipped
                            // if that activity is finishing.
                            new Handler().postDelayed(() -> {
                                try {
                                    if (!Common.currentActivity.isFinishing()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Common.currentActivity);
                                        builder.setMessage(getString(R.string.newVersionAvailable)).setCancelable(false)
                                                .setPositiveButton(R.string.yes, (dialog, which) -> {
                                                    // Opens the store page for this package; it starts
                                                    // only if some installed app can handle the market
                                                    // URI, so nothing happens otherwise.
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pinfo.packageName));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                                        startActivity(intent);
                                                    }
                                                })
                                                .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());
                                        AlertDialog alertDialog = builder.create();
                                        // The window type must be set after create and before
                                        // show, since getWindow is only usable once the dialog
                                        // exists.
                                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                                        alertDialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, 1000);
                            // Stops at the first lower part, so later parts cannot trigger a
                            // second dialog.
                            break;
                        }
                        // The installed version is already newer in a more significant part
                        if(Integer.parseInt(installedParts[i]) > Integer.parseInt(latestParts[i])) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // Done before any view lookup, ahead of anything later in the activity that uses the
        // database.
        Utils.increaseSQLiteLimits();

        progressBar = findViewById(R.id.progressBar);
        bGoogleLogin = findViewById(R.id.bGoogleLogin);
        bEmailLogin = findViewById(R.id.bEmailLogin);
        bLogout = findViewById(R.id.bLogout);
        bChooseVehicleShipment = findViewById(R.id.bChooseVehicleShipment);
        bReceiptOfGoods = findViewById(R.id.bReceiptOfGoods);
        name = findViewById(R.id.name);
        pbText = findViewById(R.id.pbText);
        TextView versionText = findViewById(R.id.versionText);
        // Shows the same versionName that checkingForNewVersion compared.
        versionText.setText(Common.getPackageInfo(this).versionName);
        profilePicture = findViewById(R.id.profilePicture);
        //Privacy Policy link
        TextView privacyPolicyLink = findViewById(R.id.privacyPolicyTextView);
        // The underline is OR-ed into the existing paint flags so flags set by the layout are
        // kept.
        privacyPolicyLink.setPaintFlags(privacyPolicyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyLink.setClickable(true);
        privacyPolicyLink.setOnClickListener(v -> {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/adatkezelesi_tajekoztato.html"));
            startActivity(browserIntent);
        });

        // The notification permission is asked for once the location request is answered.
        if (!checkLocationPermissions()) {
            requestLocationPermissions();
        } else {
            requestNotificationPermission();
        }

    }

    /**
     * Reads the connection status from the service manager and turns it into a reactToAction call.
     * In the logged-out state it also starts a delayed re-login when credentials are stored.
     */
    private void updateStatusAndReact() {
        int status = CommunicationServiceManager.getInstance().getConnectionStatus();
        Log.d(TAG, "status: " + status);
        // 0: unconnected, 1: authenticating, 2 and 3: logged in
        switch (status) {
            case CommunicationService.CONNECTION_STATUS_LOGGED_OUT:
                reactToAction(ACTION_DISCONNECTED);
                // A re-login needs a stored email plus either the Google flag or a password. For
                // example, an email with no password and the Google flag false leaves the user at
                // the login buttons.
                if (Data.getEmail() != null && (Data.isIsGoogleLogin() || Data.getPassword() != null)) {
                    Log.i(TAG, "Re-login ...");
                    // Passing false means an automatic attempt: it waits the service's growing
                    // re-login delay, or gives up once that delay is over one minute.
                    tryToLoginAgain(false);
                }
                break;
            case CommunicationService.CONNECTION_STATUS_LOGGING_IN:
                reactToAction(ACTION_LOGGING_IN);
                break;
            case CommunicationService.CONNECTION_STATUS_LOGGED_IN:
            case CommunicationService.CONNECTION_STATUS_SOCKET_IO_CONNECTED:
                reactToAction(ACTION_LOGGED_IN);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unbindService in onPause; BIND_AUTO_CREATE creates the service if it is not
        // already running.
        bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);

        // Listeners are added before the status read so that any event fired after it reaches this
        // activity.
        initListeners();
        updateStatusAndReact();
        // Queued messages for NotificationActivity are shown only once a vehicle shipment is
        // chosen; NotificationActivity2 messages are shown in any case.
        if(null != Data.getChosenVehicleShipment() && NotificationActivity.hasMessages()) {
            startActivity(new Intent(getApplicationContext(), NotificationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if(NotificationActivity2.hasMessages()) {
            startActivity(new Intent(getApplicationContext(), NotificationActivity2.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        timer = new Timer();
        // First run after 1.5 s, then every 4 s until the task cancels itself or onPause calls
        // stopTimer.
        timer.schedule(new MyTimerTask(), 1500, 4000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The binding made in onResume is released whether or not it has connected yet.
        unbindService(mServiceConnection);
        // Reset by hand because unbindService does not call onServiceDisconnected.
        mBound = false;

        // Mirrors initListeners in onResume, so while paused this activity gets only the
        // change-notification event.
        removeListeners();
        stopTimer();
    }

    private void stopTimer() {
        // Nulling the field makes a second call do nothing, and lets onResume and onAction create
        // a new Timer, since a cancelled Timer cannot be rescheduled.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counterpart of the registration in onCreate; the mainActivity reference is cleared after
        // it.
        CommunicationService.removeListener("ACTION_CHANGE_NOTIFICATION", this);
        Common.mainActivity = null;
    }

    /**
     * Opens the vehicle-shipment chooser only when no shipment is chosen and the chooser activity
     * is not already open. With a shipment chosen it calls reactToAction with an action that
     * matches no case there, so every managed view ends up hidden.
     */
    public void showChooseVehicleIfNeeded() {
        // Check chosen vehicle
        if (Data.getChosenVehicleShipment() == null) {
            if (Common.vehicleShipmentChooserActivity == null) {
                showChooseVehicleShipments(null);
            }
        } else reactToAction(ACTION_VEHICLE_CHOSEN);
    }

    public void showChooseVehicleShipments(View view) {
        // With a shipment visible now, the permission check leads on to the chooser. Otherwise the
        // chosen shipment is cleared and a toast tells the user from when shipments become
        // visible.
        if(Data.isAnyVehicleShipmentsVisibleNow()) {
            checkLocationPermission();
        } else {
            Data.setChosenVehicleShipment(this, null);
            vsIsNotVisibleYet(getApplicationContext());
        }
    }

    public void showChooseSpeditor(View view) {
        // Chain of three steps: the task-type chooser dialog, then a date picker, then the chosen
        // parameters are stored in Data, receipt data is requested from the service, and a chooser
        // activity is opened.
        ShipmentTaskTypeChooserDialog sttcd = ShipmentTaskTypeChooserDialog.newInstance();
        sttcd.setOnShipmentTypeSelected((takeOverType1, takeOverType2, takeOverBy) -> {
            Calendar calendar = Calendar.getInstance();
            // The calendar keeps the current time of day; only year, month and day are replaced by
            // the picked date. The chooser's result is ignored.
            DatePickerDialog dpDialog = new DatePickerDialog(MainActivity.this, (datePicker, year, month, day) -> {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                Data.setShipmentTakeoverDate(calendar.getTime());
                Data.setShipmentTakeOverType1(takeOverType1);
                Data.setShipmentTakeOverType2(takeOverType2);
                CommunicationServiceManager.getInstance().getMobileReceiptOfGoodsData(calendar.getTime(), takeOverType1, takeOverType2);
                Class<?> classToStart;
                // Only the exact value BY_SPEDITORS opens the speditor chooser; any other value
                // opens the takeover-group chooser. A null takeOverBy would throw here.
                if(takeOverBy.equals("BY_SPEDITORS")){
                    classToStart = SpeditorChooserActivity.class;
                }else{
                    classToStart = TakeOverGroupChooserActivity.class;
                }
                // DATE is passed as epoch milliseconds, the same instant that was stored in Data
                // and sent to the service.
                startActivityForResult(new Intent(getApplicationContext(), classToStart)
                        .putExtra("DATE", calendar.getTime().getTime())
                        .putExtra("TYPE1", takeOverType1)
                        .putExtra("TYPE2", takeOverType2), Constants.REQUEST_CODE_SPEDITOR_CHOOSER);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dpDialog.show();
        });
        sttcd.show(getFragmentManager(), "");
    }

    public void googleLoginClick(View view) {
        // The stored email is dropped so the Google login does not reuse a previous account. If
        // the service then answers ACTION_LOGGING_IN with need_an_email, onAction opens the
        // account picker.
        SPUtils.removeFromSP("KEY_EMAIL");
        Data.setIsGoogleLogin(true);
        Data.setSelectedAccount(null);
        // true means the attempt runs after a fixed one-second delay and is never skipped because
        // of the re-login backoff.
        tryToLoginAgain(true);
    }

    public void emailLoginClick(View view) {
        Data.setIsGoogleLogin(false);
        Data.setSelectedAccount(null);
        // The entered email and password come back in onActivityResult under
        // REQUEST_CODE_EMAIL_PASSWORD. Cancelling there leaves the login state as it was.
        startActivityForResult(new Intent(getApplicationContext(), EmailPasswordInputActivity.class), REQUEST_CODE_EMAIL_PASSWORD);
    }

    public void logout(View view) {
        // When some task has no end state, MissingStatusActivity must be completed first, and
        // logout happens only if it returns RESULT_OK.
        if(Data.hasTasksWithoutEndState()) {
            startActivityForResult(new Intent(getApplicationContext(), MissingStatusActivity.class), REQUEST_CODE_LOGOUT);
        } else {
            doLogout();
        }
    }

    private void doLogout() {
        // Location updates are stopped only if the service is currently bound; otherwise this step
        // is skipped.
        if (mService != null) mService.removeLocationUpdates();

        // In-memory data is cleared before the stored keys, so nothing left in Data can refer to
        // the removed login.
        Data.clear();
        Data.setIsGoogleLogin(false);
        Data.setSelectedAccount(null);
        Data.setEmail(null);
        Data.setPassword(null);
        Data.loginData = null;

        SPUtils.removeFromSP("KEY_TOKEN");
        SPUtils.removeFromSP("KEY_PICTURE");
        SPUtils.removeFromSP("authAccount");
        SPUtils.removeFromSP("KEY_NAME");
        SPUtils.removeFromSP("KEY_IS_GOOGLE_LOGIN");
        SPUtils.removeFromSP("KEY_EMAIL");
        SPUtils.removeFromSP("KEY_SELECTED_ACCOUNT");
        profilePicture.setImageResource(R.color.transparent);
        profilePicture.setVisibility(View.GONE);
        name.setText("");

        // Shows the login buttons before the service is told to log out, so the screen changes at
        // once.
        reactToAction(ACTION_LOGGED_OUT);

        CommunicationServiceManager.getInstance().logout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_PICK_ACCOUNT:
                // Receiving an account selection.
                if (RESULT_OK == resultCode) {
                    // The picked account name is stored as the email that the next login attempt
                    // uses. Cancelling the picker removes it and shows the login buttons.
                    SPUtils.refreshVariableInSP("KEY_EMAIL", data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    tryToLoginAgain(true);
                } else {
                    SPUtils.removeFromSP("KEY_EMAIL");
                    reactToAction(ACTION_LOGGED_OUT);
                }
                break;
            case REQUEST_CODE_EMAIL_PASSWORD:
                if (RESULT_OK == resultCode) {
                    // Email and password are set only on RESULT_OK; on cancel the login buttons
                    // stay as they were.
                    Data.setEmail(data.getStringExtra("email"));
                    Data.setPassword(data.getStringExtra("password"));
                    tryToLoginAgain(true);
                }
                break;
            case REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR:
                if (RESULT_OK == resultCode) tryToLoginAgain(true);
                break;
            case  REQUEST_CODE_LOGOUT:
                if (RESULT_OK == resultCode) doLogout();
                break;
            case Constants.REQUEST_CODE_GPS_ERROR_ACTIVITY:
                // The chooser is retried only if GPS was turned on while GPSErrorActivity was
                // open; otherwise nothing further happens.
                if (Utils.isGPSEnabled(getApplicationContext())) showChooseVehicleIfNeeded();
                break;

            case Constants.REQUEST_CODE_SPEDITOR_CHOOSER:
                // no action
            default:
                break;
        }
    }

    /**
     * Builds a toast listing the times from which routes become visible, each written as hour,
     * colon, then Utils.formatMinutes of the minute. With both times set they are joined with ",
     * ". With only the subcontractor time set, that time stands alone. With neither set, no toast
     * is shown. The account settings must be non-null.
     */
    public static void vsIsNotVisibleYet(Context context) {
        Time routeVisibleFrom = Data.getAccountSettings().getRouteVisibleFrom();
        Time subcontractorRouteVisibleFrom = Data.getAccountSettings().getSubcontractorRouteVisibleFrom();

        if(null != routeVisibleFrom || null != subcontractorRouteVisibleFrom) {
            String routeVisibleFromString = "";
            String subcontractorRouteVisibleFromString = "";

            if(null != routeVisibleFrom) {
                routeVisibleFromString = routeVisibleFrom.getHour() + ":" + Utils.formatMinutes(routeVisibleFrom.getMinute());
            }

            if(null != subcontractorRouteVisibleFrom) {
                subcontractorRouteVisibleFromString = subcontractorRouteVisibleFrom.getHour() + ":" + Utils.formatMinutes(subcontractorRouteVisibleFrom.getMinute());

                if(routeVisibleFromString.length() == 0) {
                    routeVisibleFromString = subcontractorRouteVisibleFromString;
                } else {
                    routeVisibleFromString += ", " + subcontractorRouteVisibleFromString;
                }
            }

            Common.showTextWithToast(context, context.getString(R.string.vsIsNotVisibleYet, routeVisibleFromString), Toast.LENGTH_LONG);
        }
    }

    private void tryToLoginAgain(boolean now) {
        // An automatic attempt (now false) is skipped once the delay exceeds 60000 ms, and the
        // screen only shows the disconnected state. For example, a delay of 30000 ms means the
        // login runs 30 s later.
        if(!now && CommunicationService.getReLoginDelay() > 1 * 60000) { //Ha hosszabb mint 1 perc
            reactToAction(ACTION_DISCONNECTED);
        } else {
            // Posted to the main looper so that reactToAction touches views on the UI thread,
            // whatever thread called this method.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.d(TAG, "tryToLoginAgain");
                if (CommunicationServiceManager.getInstance().login(Data.getEmail(), Data.getPassword())) {
                    reactToAction(ACTION_LOGGING_IN);
                } else {
                    reactToAction(ACTION_DISCONNECTED);
                }
                // Increased after every attempt, successful or not, so repeated automatic attempts
                // wait longer until they pass the one-minute limit.
                CommunicationService.incrementReLoginDelay();
            }, now ? 1000 : CommunicationService.getReLoginDelay());
        }
    }

    private void reactToAction(String action) {
        reactToAction(action, null);
    }

    /**
     * Every call starts with all five visibility values set to GONE and turns on only the ones the
     * action needs, so each view's final state depends on this call alone. A view is changed only
     * when its visibility differs from the target.
     */
    private void reactToAction(String action, Object argument) {
        Log.d(TAG, "reactToAction: " + action + ", " + (argument == null ? "null" : argument.getClass().getSimpleName()));
        int isVisibleProgressBar = View.GONE;
        int isVisibleLoginItems = View.GONE;
        int isVisibleLogoutItem = View.GONE;
        int isVisibleVS = View.GONE;
        int isVisibleRG = View.GONE;
        switch (action) {
            case ACTION_LOGGED_IN:
                // With no argument, as when called from updateStatusAndReact, the login data is
                // read back from the JSON stored under loginData. If that is missing too, the
                // method returns before any view changes.
                if(argument == null) {
                    String loginData = SPUtils.getStringFromSP("loginData", null);
                    if(loginData != null) argument = new Gson().fromJson(loginData, LoginData.class);
                }
                if(argument == null) {
                    Log.e(TAG, ACTION_LOGGED_IN + " was called, but loginData argument is missing.");
                    return;
                }

                profilePicture.setVisibility(View.VISIBLE);
                LoginData loginData = (LoginData) argument;
                Data.loginData = loginData;
                // For a display name N and role R the text is "N", a newline, then "(R)". A null
                // display name gives just "(R)", and a null role gives just the name.
                String nameTxt = loginData.getUser().getDisplayName() != null ? loginData.getUser().getDisplayName() : "";
                String role = loginData.getAccount().getDisplayName();
                if(role != null) {
                    if(!nameTxt.equals("")) nameTxt += "\n";
                    nameTxt += "(" + role + ")";
                }
                name.setText(nameTxt);
                String photo = SPUtils.getStringFromSP("KEY_PICTURE", null);
                // The profile picture is loaded only when a picture URL was stored.
                if(photo != null) new DownloadImage(photo, profilePicture).execute();
                isVisibleVS = View.VISIBLE;
                isVisibleRG = View.VISIBLE;
                break;
            case ACTION_CONNECTING:
                pbText.setText(getString(R.string.connecting));
                isVisibleProgressBar = View.VISIBLE;
                break;
            case ACTION_LOGGING_IN:
                pbText.setText(getString(R.string.loggingIn));
                isVisibleProgressBar = View.VISIBLE;
                break;
            case ACTION_LOGGED_OUT:
                isVisibleLoginItems = View.VISIBLE;
                break;
            case ACTION_DISCONNECTED:
                // The nested call sets the connecting text and shows the progress bar, but this
                // outer call then applies its own values, so the end state is login buttons shown
                // and progress bar hidden.
                reactToAction(ACTION_CONNECTING);
                isVisibleLoginItems = View.VISIBLE;
                break;
        }
        if (bGoogleLogin.getVisibility() != isVisibleLoginItems)
            bGoogleLogin.setVisibility(isVisibleLoginItems);
        if (bEmailLogin.getVisibility() != isVisibleLoginItems)
            bEmailLogin.setVisibility(isVisibleLoginItems);
        if (bLogout.getVisibility() != isVisibleLogoutItem)
            bLogout.setVisibility(isVisibleLogoutItem);
        if (progressBar.getVisibility() != isVisibleProgressBar)
            progressBar.setVisibility(isVisibleProgressBar);
        if (bChooseVehicleShipment.getVisibility() != isVisibleVS)
            bChooseVehicleShipment.setVisibility(isVisibleVS);
        if (bReceiptOfGoods.getVisibility() != isVisibleRG) {
            // The receipt button is shown only for a user whose storekeeper flag is true; a null
            // flag counts as false. This check runs only when the button's visibility differs from
            // the target.
            if (Data.loginData != null && Data.loginData.getUser().getStorekeeper() != null && Data.loginData.getUser().getStorekeeper()) {
                bReceiptOfGoods.setVisibility(isVisibleRG);
            } else {
                bReceiptOfGoods.setVisibility(View.GONE);
            }
        }
    }

    public void showDevSettings(View view) {
        startActivity(new Intent(getApplicationContext(), DeveloperSettingsActivity.class));
    }

    private void pickUserAccount() {
        Log.i(TAG, "Picking user account...");
        // Limits the picker to Google accounts; the choice returns under
        // REQUEST_CODE_PICK_ACCOUNT.
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder()
                .setAllowableAccountsTypes(Arrays.asList(accountTypes))
                .build());
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    public void showProfileDialog(View view) {
        // The message shows the user, the account and the number of cached images. The positive
        // button goes through logout, so tasks without an end state are still checked first.
        if (Data.loginData != null) {
            Account account = Data.loginData.getAccount();
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage("Bejelentkezve mint " + Data.loginData.getUser().getDisplayName() + "\n a(z) "
                            + account.getDisplayName() + " fiókba. \n Tárolt képek száma: "
                            + ImageCache.imageCountInCache())
                    .setPositiveButton(getString(R.string.logout), (d, id) -> logout(view))
                    .setNegativeButton(getString(R.string.restartApp), (d, id) -> Common.restartApp())
                    .create();
            dialog.show();
        } else {
            Log.e(TAG, "Profile button was available, but there is no active login.");
        }
    }

    //
    // CommunicationService.ActionListener
    //

    private void initListeners() {
        // The same five events are removed in removeListeners, keeping the registrations balanced
        // across onResume and onPause.
        CommunicationService.addListener("ACTION_CONNECTION_STATE_CHANGED", this);
        CommunicationService.addListener("ACTION_LOGGING_IN", this);
        CommunicationService.addListener("ACTION_LOGGED_IN", this);
        CommunicationService.addListener("ACTION_SYNC_COMPLETE", this);
        CommunicationService.addListener("ACTION_STOP_TIMER", this);
    }

    private void removeListeners() {
        CommunicationService.removeListener("ACTION_CONNECTION_STATE_CHANGED", this);
        CommunicationService.removeListener("ACTION_LOGGING_IN", this);
        CommunicationService.removeListener("ACTION_LOGGED_IN", this);
        CommunicationService.removeListener("ACTION_SYNC_COMPLETE", this);
        CommunicationService.removeListener("ACTION_STOP_TIMER", this);
    }

    @Override
    public void onAction(final String action, final Bundle bundle) {
        runOnUiThread(() -> {
            Log.d(TAG, "onAction: " + action + ", " + bundle);

            final boolean error = bundle.getBoolean("error", false);
            final String errorMessage = bundle.getString("error_message", null);
            switch (action) {
                case "ACTION_CONNECTION_STATE_CHANGED":
                    // A connection change restarts the pending-modification checks: first after
                    // 200 ms, then every 4 s. A timer still running is stopped first.
                    stopTimer();
                    timer = new Timer();
                    timer.schedule(new MyTimerTask(), 200, 4000);

                    updateStatusAndReact();
                    break;

                case "ACTION_LOGGING_IN":
                    // A request for an email opens the account picker. An error shows a toast and
                    // then opens the picker too. Any other case simply refreshes the status.
                    boolean needAnEmail = bundle.getBoolean("need_an_email", false);
                    if(needAnEmail) {
                        pickUserAccount();
                    } else if (error) {
                        // A null or empty error message falls back to the generic
                        // authentication-failure text.
                        String message = errorMessage != null && !"".equals(errorMessage) ? errorMessage : getString(R.string.authFailure);
                        Common.showTextWithToast(getApplicationContext(), message, Toast.LENGTH_LONG);
                        pickUserAccount();
                    } else {
                        updateStatusAndReact();
                    }
                    break;

                case "ACTION_LOGGED_IN":
                    if (error) {
                        String message =  errorMessage != null ? errorMessage : getString(R.string.loginFailed);
                        // An error message containing "unregistered user", in any letter case, is
                        // replaced by a localized text shown in a dialog that must be dismissed
                        // with its button. The toast below is shown in every error case.
                        if(errorMessage != null && message.toLowerCase().contains("unregistered user")) {
                            message = getString(R.string.unregisteredUser);
                            AlertDialog dialog = new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .setCancelable(false)
                                    .create();
                            dialog.show();
                        } 
                        
                        Common.showTextWithToast(getApplicationContext(), message, Toast.LENGTH_LONG);
                    } else {
                        // The login data is taken from the event; if it is null, reactToAction
                        // falls back to the stored copy.
                        reactToAction(ACTION_LOGGED_IN, bundle.getSerializable("loginData"));
                    }
                    break;

                case "ACTION_SYNC_COMPLETE":
                    Data.checkForCompletion(MainActivity.this);
                    break;

                case "ACTION_STOP_TIMER":
                    stopTimer();
                    break;

                case "ACTION_CHANGE_NOTIFICATION":
                    // A missing message becomes an empty string rather than null.
                    String message = bundle.getString("message", "");
                    Utils.setNotification(MainActivity.this, getString(R.string.change), message);
                    break;
                default:
                    break;
            }
        });
    }

    private void checkLocationPermission() {
        // All required permissions must be granted to go straight to the chooser; otherwise the
        // code-55 request asks for them, and its result decides.
        int coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int foregroundServiceLocation = PackageManager.PERMISSION_DENIED;
        // Below Android 14, foregroundServiceLocation stays DENIED, so this always goes through
        // requestPermissions, and the chooser then opens from the code-55 callback.
        if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            foregroundServiceLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        }
        if (coarseLocation == PackageManager.PERMISSION_GRANTED &&
                fineLocation == PackageManager.PERMISSION_GRANTED &&
                foregroundServiceLocation == PackageManager.PERMISSION_GRANTED) {
            showVehicleShipmentChooser();
        } else {
            if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.FOREGROUND_SERVICE_LOCATION
                }, 55);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                }, 55);
            }
        }
    }

    /**
     * With GPS off, GPSErrorActivity is started for a result, and onActivityResult retries the
     * chooser once GPS is on.
     */
    private void showVehicleShipmentChooser() {
        if(Utils.isGPSEnabled(getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), VehicleShipmentChooserActivity.class));
        } else {
            startActivityForResult(new Intent(getApplicationContext(), GPSErrorActivity.class), Constants.REQUEST_CODE_GPS_ERROR_ACTIVITY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_PERMISSIONS_FINE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The notification permission is requested only after location is granted. On
                    // denial a message is shown and notification permission is not asked in this
                    // chain.
                    requestNotificationPermission();
                } else {
                    NotificationActivity.clearAllAndAddMessage(getString(R.string.youShouldEnableGps));
                    startActivity(new Intent(getApplicationContext(), NotificationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case REQUEST_PERMISSIONS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        Utils.initNotificationChannel(this);
                    }
                } else {
                    NotificationActivity.clearAllAndAddMessage(getString(R.string.youShouldEnableNotifications));
                    startActivity(new Intent(getApplicationContext(), NotificationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case 55:
                // Only the first result is checked, which is coarse location in the code-55
                // request, so the chooser opens even if a later permission in that request was
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showVehicleShipmentChooser();
                } else {
                    // Uses gpsDisabled here, whereas the startup location denial uses
                    // clearAllAndAddMessage with the same text.
                    NotificationActivity.gpsDisabled(getString(R.string.youShouldEnableGps));
                    startActivity(new Intent(getApplicationContext(), NotificationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            default:
                Log.w(TAG, "Unknown permission request: " + requestCode);
        }
    }

    private void requestNotificationPermission() {
        // From Android 13 the notification channel is created only once POST_NOTIFICATIONS is
        // granted, either here or in the permission result. Below 13 it is created directly on
        // Android 8 and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // request POST_NOTIFICATIONS permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSIONS_NOTIFICATION);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Utils.initNotificationChannel(this);
                }
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Utils.initNotificationChannel(this);
            }
        }

    }

    private boolean checkLocationPermissions() {
        // Only fine location decides the result; on Android 14 and later the request also asks for
        // coarse and foreground-service location, but those are not checked here.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {
        Log.i(TAG, "Requesting permission");
        if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION
            }, REQUEST_PERMISSIONS_FINE_LOCATION);
        } else {
            // Below Android 14 only fine location is requested, matching what
            // checkLocationPermissions tests.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_FINE_LOCATION);
        }
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; the task cancels itself once another activity is current,
            // so it never shows toasts over other screens.
            if (Common.currentActivity != MainActivity.this) this.cancel();
            else {
                MainActivity.this.runOnUiThread(() -> {
                    try {
                        boolean hasMessages = SPUtils.hasMessages();
                        boolean connected = CommunicationServiceManager.getInstance().isConnected();
                        // Inside the lambda, this is the task itself, so being connected with
                        // nothing pending ends the checks. Pending messages give a toast that says
                        // sending or pending, depending on the connection. Otherwise, a disallowed
                        // connection gives a network-unavailable toast.
                        if(connected && !hasMessages) this.cancel();
                        else if(hasMessages) {
                            String message = connected ? MainActivity.this.getString(R.string.sendingPendingModifications) : MainActivity.this.getString(R.string.modificationPending);
                            Common.showTextWithToast(MainActivity.this, message, Toast.LENGTH_LONG);
                        } else if(!CommunicationServiceManager.getInstance().connectionIsAllowed()) {
                            String message = MainActivity.this.getString(R.string.networkUnavailable);
                            Common.showTextWithToast(MainActivity.this, message, Toast.LENGTH_LONG);
                        }
                        // Runs independently of the toasts above. For example, not connected,
                        // connection allowed and messages pending shows the pending toast and also
                        // refreshes the status, which may start a re-login.
                        if(!connected && CommunicationServiceManager.getInstance().connectionIsAllowed()) {
                            MainActivity.this.updateStatusAndReact();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound service to return its LocalBinder, that is, to run in
            // this same process.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service is lost unexpectedly, not on unbindService; onPause
            // clears mBound for that case.
            mService = null;
            mBound = false;
        }
    };
}
