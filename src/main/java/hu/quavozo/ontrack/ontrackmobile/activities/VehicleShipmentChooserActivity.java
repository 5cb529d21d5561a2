/*
 * Lets the user pick one vehicle shipment for a chosen day from a grid, then opens that shipment's
 * screen. onResume binds to LocationUpdatesService, registers the activity for three
 * CommunicationService actions, and 100 ms later asks CommunicationServiceManager for the day's
 * vehicles. The replies arrive in onAction, which switches between the grid and the error/refresh
 * views based on the shared static Data lists. Tapping a shipment that is visible now stores it in
 * Data, asks the bound service for location updates and starts VehicleShipmentActivity. onPause
 * undoes the binding and the listener registration from onResume, so the two methods must stay
 * paired.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.Constants;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.adapters.VehicleShipmentAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.LocationUpdatesService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public class VehicleShipmentChooserActivity extends Activity implements CommunicationService.ActionListener {
    public static final String TAG = "MINIMO_VEHICLESC";

    private View progressBar;
    private TextView error;
    private Button refresh;
    private GridView vehicleList;
    private VehicleShipmentAdapter adapter;
    private Timer timer;

    /**
     * Date last picked in the dialog; it starts at now and persists, so the picker reopens on the
     * previous choice.
     */
    private final Calendar selectedCalendar = Calendar.getInstance();
    /**
     * Used both for the menu title and as a day key: two times on the same calendar day format to
     * equal strings, which checkLastChooseDay relies on.
     */
    private final SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy.MM.dd.");

    private boolean mBound = false;
    /**
     * Null until the connection callback fires, so callers must check it before use.
     */
    private LocationUpdatesService mService = null;

    /**
     * The date menu item, captured in onPrepareOptionsMenu; it stays null until the menu is first
     * prepared, hence the guard in reloadVehicleByChosenDate.
     */
    private MenuItem loadedMenuItem;

    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back its LocalBinder, which exposes the service instance directly
            // for in-process calls.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_chooser);
        // Published in a static field so other code can reach this instance; onDestroy clears it
        // again.
        Common.vehicleShipmentChooserActivity = this;
        // If the user leaves without choosing, the caller receives a cancelled result.
        setResult(Activity.RESULT_CANCELED);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE starts the service if it is not running; the matching unbind is in
        // onPause.
        bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);

        Data.setInTakeoverMode(false);
        if (adapter != null) adapter.notifyDataSetChanged();
        // Listeners must be registered before the reload below, or the vehicle-list reply could
        // arrive with no one listening.
        initListeners();

        reloadVehicleByChosenDate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The binding made in onResume is released whether or not it has connected yet.
        unbindService(mServiceConnection);
        // Cleared by hand because onServiceDisconnected is not called on a normal unbind.
        mBound = false;

        removeListeners();
        if (timer != null) timer.cancel();
    }

    private void removeListeners() {
        CommunicationService.removeListener("ACTION_CONNECTION_STATE_CHANGED", this);
        CommunicationService.removeListener("ACTION_VEHICLE_LIST_REFRESHED", this);
        CommunicationService.removeListener("ACTION_SYNC_COMPLETE", this);
    }

    private void initListeners() {
        CommunicationService.addListener("ACTION_CONNECTION_STATE_CHANGED", this);
        CommunicationService.addListener("ACTION_VEHICLE_LIST_REFRESHED", this);
        CommunicationService.addListener("ACTION_SYNC_COMPLETE", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.vehicleShipmentChooserActivity = null;
    }

    private void init() {
        vehicleList = findViewById(R.id.vehicleList);
        progressBar = findViewById(R.id.progressBar);
        error = findViewById(R.id.vehicleShipmentNotFoundText);
        refresh = findViewById(R.id.refresh);

        adapter = new VehicleShipmentAdapter(getApplicationContext());
        vehicleList.setAdapter(adapter);

        vehicleList.setOnItemClickListener((parent, view, position, id) -> {
            // The click position is used directly as an index into Data.vehicleShipments, so the
            // grid must show that list in the same order.
            VehicleShipment vs = Data.vehicleShipments.get(position);
            if (Data.isVehicleShipmentVisibleNow(vs)) {
                Data.setChosenVehicleShipment(VehicleShipmentChooserActivity.this, vs);
                if (mService != null) mService.requestLocationUpdates();
                showVehicleShipment(null);
            } else {
                Data.setChosenVehicleShipment(VehicleShipmentChooserActivity.this, null);
                MainActivity.vsIsNotVisibleYet(getApplicationContext());
            }
        });
        // The refresh button reuses the stored chosen date rather than today.
        refresh.setOnClickListener(e -> requestVehiclesFromServer(Data.getChosenVehicleShipmentDate()));
    }

    /**
     * Rechecks visibility before opening, so a list whose shipments are not yet visible shows the
     * not-visible message instead of the shipment screen.
     */
    public void showVehicleShipment(View v) {
        if (Data.isAnyVehicleShipmentsVisibleNow()) {
            Intent showVehicleShipmentIntent = new Intent(getApplicationContext(), VehicleShipmentActivity.class);
            startActivityForResult(showVehicleShipmentIntent, Constants.REQUEST_CODE_VEHICLE_SHIPMENT);
        } else {
            Data.setChosenVehicleShipment(VehicleShipmentChooserActivity.this, null);
            MainActivity.vsIsNotVisibleYet(getApplicationContext());
        }
    }

    private void requestVehiclesFromServer(Date date) {
        // The spinner is hidden only when onAction receives a list or sync reply; if there is no
        // connection, the activity simply closes.
        progressBar.setVisibility(View.VISIBLE);

        if (CommunicationServiceManager.getInstance().isConnected()) {
            CommunicationServiceManager.getInstance().refreshVehicles(date);
        } else {
            finish();
        }
    }

    /**
     * A date chosen earlier today is kept. Otherwise the date resets to today: a date picked on a
     * previous day is discarded on the next resume. The visibility toggle here uses the list as it
     * is before the server replies, and onAction sets it again once the reply arrives.
     */
    private void reloadVehicleByChosenDate() {
        new Handler().postDelayed( ( ) -> {
            if (checkLastChooseDay()) {
                requestVehiclesFromServer(Data.getChosenVehicleShipmentDate());
            } else {
                Date currentDate = new Date();
                requestVehiclesFromServer(currentDate);
                Data.setChosenVehicleShipmentDate(currentDate);
                if (loadedMenuItem != null) loadedMenuItem.setTitle(dateSdf.format(currentDate));
                if (!Data.vehicleShipments.isEmpty() && Data.isAnyVehicleShipmentsVisibleNow()) {
                    error.setVisibility(View.GONE);
                    refresh.setVisibility(View.GONE);
                    vehicleList.setVisibility(View.VISIBLE);
                } else {
                    error.setVisibility(View.VISIBLE);
                    refresh.setVisibility(View.VISIBLE);
                    vehicleList.setVisibility(View.GONE);
                }
            }
        },100);
    }

    @Override
    public void onAction(final String action, final Bundle data) {
        // Callbacks may come from a non-UI thread, so all view changes are posted to the UI
        // thread.
        runOnUiThread( ( ) -> {
            if (action.equals("ACTION_CONNECTION_STATE_CHANGED")) {
                // A missing "connected" key counts as disconnected, so the activity also closes in
                // that case.
                if (!data.getBoolean("connected", false) || data.getBoolean("error", false)) {
                    finish();
                }
            } else if (action.equals("ACTION_VEHICLE_LIST_REFRESHED") || action.equals("ACTION_SYNC_COMPLETE")) {
                boolean error = data.getBoolean("error", false);
                progressBar.setVisibility(View.GONE);
                // The error view also appears when the list is empty or when nothing in it is
                // visible yet, not only on a reported error.
                if (error || Data.vehicleShipments.isEmpty() || !Data.isAnyVehicleShipmentsVisibleNow()) {
                    this.error.setVisibility(View.VISIBLE);
                    refresh.setVisibility(View.VISIBLE);
                    vehicleList.setVisibility(View.GONE);
                } else {
                    this.error.setVisibility(View.GONE);
                    refresh.setVisibility(View.GONE);
                    vehicleList.setVisibility(View.VISIBLE);
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                Data.checkForCompletion(this);
            }
        });
    }


    /**
     * True only if the date was picked earlier today; the stored day string is written by the date
     * picker callback.
     */
    private boolean checkLastChooseDay(){
        String actualDate = dateSdf.format(new Date());
        return Data.getDateChosenAt() != null && actualDate.equals(Data.getDateChosenAt());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(getApplicationContext());
        inflater.inflate(R.menu.menu_choose_vehicle, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the title always reflects Data's chosen date.
        loadedMenuItem = menu.findItem(R.id.dateTextview);
        loadedMenuItem.setTitle(dateSdf.format(Data.getChosenVehicleShipmentDate()));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedItemId = item.getItemId();
        if (R.id.dateTextview == selectedItemId) {
            // DatePicker months are 0-based like Calendar.MONTH, so they are set directly; the
            // time of day stays whatever selectedCalendar already held.
            DatePickerDialog.OnDateSetListener date = (view, year, month, day) -> {
                selectedCalendar.set(Calendar.YEAR, year);
                selectedCalendar.set(Calendar.MONTH, month);
                selectedCalendar.set(Calendar.DAY_OF_MONTH, day);
                item.setTitle(dateSdf.format(selectedCalendar.getTime()));
                Data.setChosenVehicleShipmentDate(selectedCalendar.getTime());
                requestVehiclesFromServer(selectedCalendar.getTime());
                // Records today's day string, so this choice survives resumes only until the
                // calendar day changes.
                Data.setDateChosenAt(dateSdf.format(new Date()));
            };

            new DatePickerDialog(VehicleShipmentChooserActivity.this, date, selectedCalendar.get(Calendar.YEAR),
                selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH)).show();
            loadedMenuItem = item;
        }
        // Every menu item is reported as handled, including ones other than the date item.
        return true;

    }
}
