package hu.quavozo.ontrack.ontrackmobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import androidx.preference.PreferenceManager;

import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.VehicleShipmentChooserActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.ui.login.EmailPasswordInputActivity;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.LocationService;
import hu.quavozo.ontrack.ontrackmobile.services.LocationUpdatesService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the app under Robolectric: it starts the stand-in server, stores the
 * developer settings that point the app at it, and plays the system for services (Robolectric
 * binds and starts none by itself). Used by the tests and the start command.
 */
public final class AppHost {
    public static String address;
    private static Process server;
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private AppHost() {
    }

    /** Starts stubs/server on a free port, with its data.json or the given data file. */
    public static String startServer(String... dataFile) throws Exception {
        ProcessBuilder pb = dataFile.length == 0 ? new ProcessBuilder("node", "stubs/server/server.js", "0")
                : new ProcessBuilder("node", "stubs/server/server.js", "0", dataFile[0]);
        server = pb.redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening ")) {
            throw new IllegalStateException("stand-in server did not start: " + line);
        }
        address = "http://127.0.0.1:" + line.substring("listening ".length()).trim();
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        return address;
    }

    /** What the developer settings store: debug mode on, the server's address. */
    public static void pointAppAtServer() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("KEY_DEBUG_MODE", true).putString("KEY_HOST_ADDRESS", address).commit();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions that a user grants at the prompts, and offers the services' binders. */
    public static void prepareDevice() {
        shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        // The card payment app, a billing stand-in that answers "not paid".
        ComponentName payApp = new ComponentName(app(), payment.PaymentAppStandIn.class);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(payApp);
        android.content.IntentFilter payLinks = new android.content.IntentFilter(Intent.ACTION_VIEW);
        payLinks.addCategory(Intent.CATEGORY_DEFAULT);
        payLinks.addDataScheme("simplebusiness");
        payLinks.addDataScheme("simplebusiness-sandbox");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(payApp, payLinks);
        for (Class<? extends Service> c : java.util.List.of(CommunicationService.class, LocationUpdatesService.class, LocationService.class)) {
            Intent intent = new Intent(app(), c);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), c), service(c).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> c) {
        return (T) services.computeIfAbsent(c, k -> Robolectric.buildService((Class<T>) k).create().get());
    }

    /** The app's start from the launcher, against the stand-in server. */
    public static ActivityController<MainActivity> launch() throws Exception {
        if (address == null) {
            startServer();
        }
        pointAppAtServer();
        prepareDevice();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** Runs the services that the app started, as the system would. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(c).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Lets the app and the network work until the condition holds; false after the time is up. The
     * main looper's clock moves on with the real one. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The activity that the app started last, created and resumed as the system would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        if (intent != null && intent.getComponent() == null) {
            android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void returnResult(Activity parent, ActivityController<?> child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        idle();
    }

    /** The stand-in server's state, for checking what the app sent. */
    public static JSONObject serverState() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address + "/debug/state").openConnection();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            r.lines().forEach(sb::append);
            return new JSONObject(sb.toString());
        }
    }

    /** Common.restartApp ends the process; under the host it throws SecurityException instead. */
    @SuppressWarnings("removal")
    public static void forbidExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    @SuppressWarnings("removal")
    public static void allowExit() {
        System.setSecurityManager(null);
    }

    /** A copy of the server's data file with a change, for a server that answers otherwise. */
    public static String dataFile(String name, java.util.function.Consumer<JSONObject> change) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        change.accept(data);
        File file = new File("target", name + ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** The e-mail login as a user does it: the login screen, the two fields, the button. */
    public static void loginWithEmail(MainActivity main, String email, String password) {
        main.findViewById(R.id.bEmailLogin).performClick();
        ActivityController<EmailPasswordInputActivity> input = next(main, EmailPasswordInputActivity.class);
        ((EditText) input.get().findViewById(R.id.email)).setText(email);
        ((EditText) input.get().findViewById(R.id.password)).setText(password);
        input.get().findViewById(R.id.login).performClick();
        returnResult(main, input);
    }

    /** Launches the app and logs the driver in, until his runs are loaded. */
    public static MainActivity loggedIn(String email, String password) throws Exception {
        MainActivity main = launch().get();
        loginWithEmail(main, email, password);
        if (!waitFor(() -> Data.loginData != null && Data.getLastUpdate() != null
                && CommunicationServiceManager.getInstance().getConnectionStatus() == 3, 20000)) {
            throw new AssertionError("login did not finish");
        }
        return main;
    }

    public static MainActivity loggedInDriver() throws Exception {
        return loggedIn("kovacs.janos@example.hu", "titok123");
    }

    /** From the logged-in start screen to the run chooser, as the driver taps "choose run". */
    public static ActivityController<VehicleShipmentChooserActivity> openRunChooser(MainActivity main) {
        main.findViewById(R.id.bChooseVehicleShipment).performClick();
        ActivityController<VehicleShipmentChooserActivity> chooser = next(main, VehicleShipmentChooserActivity.class);
        GridView list = chooser.get().findViewById(R.id.vehicleList);
        if (!waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0, 20000)) {
            throw new AssertionError("no runs shown");
        }
        return chooser;
    }

    /** Chooses the first run of the list and opens its shipments. */
    public static ActivityController<VehicleShipmentActivity> openRun(MainActivity main) {
        ActivityController<VehicleShipmentChooserActivity> chooser = openRunChooser(main);
        GridView list = chooser.get().findViewById(R.id.vehicleList);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityController<VehicleShipmentActivity> run = next(chooser.get(), VehicleShipmentActivity.class);
        waitFor(() -> run.get().findViewById(R.id.viewPager).getVisibility() == View.VISIBLE, 20000);
        return run;
    }

    /** Receipt of goods as the storekeeper starts it: task types by the given button, today's date. */
    public static Activity openReceiptOfGoods(MainActivity main, int typeButton) {
        main.findViewById(R.id.bReceiptOfGoods).performClick();
        idle();
        android.app.DialogFragment types = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("");
        types.getDialog().findViewById(typeButton).performClick();
        idle();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        date.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return next(main, type).get();
    }

    /** The take-over screen of the first speditor that the chooser lists after "all". */
    public static ActivityController<ShipmentTakeOverActivity> openTakeOverOfFirstSpeditor(MainActivity main) {
        Activity chooser = openReceiptOfGoods(main, R.id.pickupButtonBySpeditors);
        GridView speditors = chooser.findViewById(R.id.speditorList);
        if (!waitFor(() -> speditors.getVisibility() == View.VISIBLE && speditors.getAdapter().getCount() > 0, 20000)) {
            throw new AssertionError("no speditors shown");
        }
        shadowOf(speditors).populateItems();
        speditors.performItemClick(speditors.getChildAt(1), 1, 1);
        ActivityController<ShipmentTakeOverActivity> takeOver = next(chooser, ShipmentTakeOverActivity.class);
        waitFor(() -> false, 300);
        return takeOver;
    }

    /** The rows of the take-over page shown. */
    public static ListView takeOverRows(ShipmentTakeOverActivity takeOver) {
        for (androidx.fragment.app.Fragment f : takeOver.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.isResumed() && f.getView().findViewById(R.id.shipmentList) != null) {
                ListView list = f.getView().findViewById(R.id.shipmentList);
                shadowOf(list).populateItems();
                return list;
            }
        }
        throw new AssertionError("no take-over rows");
    }

    /** The rows of the run's shipment list on the page shown. */
    public static ListView shipmentList(VehicleShipmentActivity run) {
        ViewPager pager = run.findViewById(R.id.viewPager);
        for (androidx.fragment.app.Fragment f : run.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.isResumed()) {
                ListView list = f.getView().findViewById(R.id.shipmentList);
                shadowOf(list).populateItems();
                return list;
            }
        }
        throw new AssertionError("no shipment list on page " + pager.getCurrentItem());
    }

    /** Posts a change as the dispatcher makes it on the server. */
    public static void dispatcherEvent(String json) throws Exception {
        post("/debug/dispatcher-event", json);
    }

    /** Faults of the way to the server: lost acks, failed uploads, dropped sessions. */
    public static void faults(String json) throws Exception {
        post("/debug/faults", json);
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException(path + " refused");
        }
    }

    /** The view that shows the given text, as a user finds a button by its word. */
    public static View viewWithText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("nothing shows " + text);
        }
        return found.get(0);
    }

    public static String latestToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
