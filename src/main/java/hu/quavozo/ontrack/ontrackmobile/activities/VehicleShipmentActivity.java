/*
 * Shows the shipments of the vehicle shipments as swipeable pages and keeps them in step with
 * CommunicationService events. onResume first checks the account settings and the chosen vehicle
 * shipment. On the first pass it then either requests fresh data or shows what Data already holds,
 * and it always starts a NoNetworkTimer; onPause removes the listeners and cancels that timer.
 * Swiping changes the chosen vehicle shipment in Data. Service events redraw the pager and
 * recompute the package counts in the action bar. A successful reorder triggers a refresh delayed
 * through Data's delay value.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.adapters.ShipmentListFragmentAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.dialogs.MessagesFragment;
import hu.quavozo.ontrack.ontrackmobile.dialogs.VehicleShipmentDataFragment;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;

import java.util.Timer;

public class VehicleShipmentActivity extends FragmentActivity implements CommunicationService.ActionListener
{
    public static final String TAG = "MINIMO_VS";
    /**
     * Request code for ReorderActivity, matched again in onActivityResult.
     */
    public static final int REQUEST_REORDER = 99;

    private ViewPager viewPager;

    private TextView errorText;
    private Button refresh;
    private View progressBar;

    private ShipmentListFragmentAdapter adapter;
    private MenuItem reorderButton;

    /**
     * Set when a vehicle-shipment refresh event arrives; after that, resumes only recompute the
     * counts instead of requesting data again.
     */
    private boolean dataDownloaded = false;
    /**
     * Recreated on each resume and on each connection change, and cancelled in onPause; a
     * cancelled Timer cannot be scheduled again, so a fresh one is always made.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_shipment);

        setResult(Activity.RESULT_CANCELED);

        init();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The adapter is created in init during onCreate, so it exists before any resume.
        adapter.notifyDataSetChanged();

        // Clears the takeover mode that TakeOverGroupChooserActivity sets.
        Data.setInTakeoverMode(false);

        initListeners();

        if(Data.getAccountSettings() == null)
        {
            finish();
            return;
        }

        // Only the first pass, before any refresh event, validates the chosen vehicle shipment and
        // loads data.
        if(!dataDownloaded)
        {
            if(Data.getChosenVehicleShipment() == null)
            {
                Common.showTextWithToast(getApplicationContext(), getString(R.string.vehicleShipmentNotChosen), Toast.LENGTH_SHORT);
                finish();
                return;
            }

            // A vehicle shipment that is not visible yet is reported through MainActivity, and the
            // screen closes.
            if(!Data.isVehicleShipmentVisibleNow(Data.getChosenVehicleShipment()))
            {
                MainActivity.vsIsNotVisibleYet(getApplicationContext());
                finish();
                return;
            }
            else if(CommunicationServiceManager.getInstance().connectionIsAllowed())
            {
                requestData();
            }
            else
            {
                showData();
            }
        }
        else
        {
            recalculatePackageCount();
        }

        timer = new Timer();
        // NoNetworkTimer first runs after 100 ms and then every 4000 ms until cancelled.
        timer.schedule(new NoNetworkTimer(VehicleShipmentActivity.this, null), 100, 4000L);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        removeListeners();

        if(timer != null)
            timer.cancel();
    }

    private void removeListeners()
    {
        CommunicationService.removeListener("ACTION_VEHICLE_SHIPMENT_REFRESHED", this);
        CommunicationService.removeListener("ACTION_SHIPMENT_STATUS_UPDATED", this);
        CommunicationService.removeListener("ACTION_SHIPMENT_LIST_CHANGED", this);
        CommunicationService.removeListener("ACTION_SYNC_COMPLETE", this);
        CommunicationService.removeListener("ACTION_VEHICLE_LIST_REFRESHED", this);
        CommunicationService.removeListener("ACTION_CONNECTION_STATE_CHANGED", this);
    }

    private void initListeners()
    {
        CommunicationService.addListener("ACTION_VEHICLE_SHIPMENT_REFRESHED", this);
        CommunicationService.addListener("ACTION_SHIPMENT_STATUS_UPDATED", this);
        CommunicationService.addListener("ACTION_SHIPMENT_LIST_CHANGED", this);
        CommunicationService.addListener("ACTION_SYNC_COMPLETE", this);
        CommunicationService.addListener("ACTION_VEHICLE_LIST_REFRESHED", this);
        CommunicationService.addListener("ACTION_CONNECTION_STATE_CHANGED", this);
    }

    private void init()
    {
        progressBar = findViewById(R.id.progressBar);
        errorText = findViewById(R.id.shipmentNotFoundText);
        refresh = findViewById(R.id.refresh);
        viewPager = findViewById(R.id.viewPager);

        if(adapter != null)
            adapter.notifyDataSetChanged();

        adapter = new ShipmentListFragmentAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        // Opens on the page of the chosen vehicle shipment, so page positions match indices into
        // Data.vehicleShipments.
        viewPager.setCurrentItem(Data.getChosenVehicleShipmentIndex(), false);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Uses the page position directly as the index into Data.vehicleShipments.
                VehicleShipment vs = Data.vehicleShipments.get(position);

                // A page whose vehicle shipment is not visible yet clears the choice, which leaves
                // the title blank after showData.
                if(vs != null && Data.isVehicleShipmentVisibleNow(vs))
                {
                    Data.setChosenVehicleShipment(VehicleShipmentActivity.this, vs);
                    setReorderButtonVisibility();
                }
                else
                    Data.setChosenVehicleShipment(VehicleShipmentActivity.this, null);

                showData();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        refresh.setOnClickListener(view -> requestData());
    }

    private void setReorderButtonVisibility()
    {
        boolean showReorderButton = false;

        // Reordering is offered only when mobile ordering is not disabled and the chosen vehicle
        // shipment has no depot or a depot without an id. The menu item may not exist yet;
        // onCreateOptionsMenu calls this again once it does.
        if(!Data.getAccountSettings().getPublicSettings().isDisableOrderingOnMobile())
            showReorderButton = Data.getChosenVehicleShipment().getDepot() == null || Data.getChosenVehicleShipment().getDepot().getId() == null;

        if(reorderButton != null)
            reorderButton.setVisible(showReorderButton);
    }

    /**
     * An empty adapter swaps the pager for the error text and the refresh button. Either way, the
     * method ends by updating the title counts.
     */
    private void showData()
    {
        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();

        if(adapter.getCount() == 0)
        {
            viewPager.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.VISIBLE);
        }
        else
        {
            viewPager.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            refresh.setVisibility(View.GONE);
        }

        recalculatePackageCount();
    }

    private void requestData()
    {
        // A negative delay skips the request but still resets the delay to 0. After a reorder the
        // delay is 5000, so the refresh runs 5 s later; other calls post with 0 and run on the
        // next looper pass.
        if(Data.getDelay() >= 0)
        {
            Log.i(TAG, "Requesting data after " + Data.getDelay() + " ms...");

            new Handler(Looper.getMainLooper())
                    .postDelayed(() ->
                    {
                        // A true result means a request went out, and the spinner stays until the
                        // refreshed event; a false result shows the data already held.
                        if(CommunicationServiceManager.getInstance().refreshVehicleShipment())
                            progressBar.setVisibility(View.VISIBLE);
                        else
                            showData();

                    }, Data.getDelay());
        }

        // Reset right after scheduling, so only the request that follows a reorder is delayed.
        Data.setDelay(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        new MenuInflater(getApplicationContext()).inflate(R.menu.menu_vehicle_shipment, menu);

        // Kept so that later page changes can toggle the item's visibility.
        reorderButton = menu.findItem(R.id.reorder);

        if(Data.getChosenVehicleShipment() != null)
            setReorderButtonVisibility();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.reorder:
            {
                // A missing or locked vehicle shipment blocks reordering with a toast.
                if(Data.getChosenVehicleShipment() == null || Data.getChosenVehicleShipment().isLocked())
                    Common.showTextWithToast(this, getString(R.string.runIsLocked), Toast.LENGTH_LONG);
                else
                    startActivityForResult(new Intent(getApplicationContext(), ReorderActivity.class), REQUEST_REORDER);
                break;
            }
            case R.id.info:
            {
                // Both dialogs receive the index of the page currently shown.
                VehicleShipmentDataFragment.newInstance(viewPager.getCurrentItem()).show(getSupportFragmentManager(), "");
                break;
            }
            case R.id.messages:
            {
                MessagesFragment.newInstance(viewPager.getCurrentItem()).show(getSupportFragmentManager(), "");
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Only a successful reorder triggers the delayed refresh.
        if(requestCode == REQUEST_REORDER && resultCode == Activity.RESULT_OK)
        {
            Data.setDelay(5000);
            requestData();
        }
    }

    @Override
    public void onAction(String action, Bundle params)
    {
        runOnUiThread(() ->
        {
            boolean error = params.getBoolean("error", false);

            switch(action)
            {
                case "ACTION_VEHICLE_SHIPMENT_REFRESHED":
                {
                    adapter.notifyDataSetChanged();
                    dataDownloaded = true;
                    showData();
                    break;
                }
                case "ACTION_SHIPMENT_STATUS_UPDATED":
                case "ACTION_VEHICLE_LIST_REFRESHED":
                {
                    adapter.notifyDataSetChanged();
                    showData();
                    break;
                }
                case "ACTION_SHIPMENT_LIST_CHANGED":
                {
                    adapter.notifyDataSetChanged();
                    runOnUiThread(this::showData);
                    break;
                }
                case "ACTION_SYNC_COMPLETE":
                {
                    adapter.notifyDataSetChanged();
                    showData();

                    // After a sync, this activity is passed to Data.checkForCompletion.
                    Data.checkForCompletion(this);
                    break;
                }
                case "ACTION_CONNECTION_STATE_CHANGED":
                {
                    // The old timer is cancelled before its replacement is made, so only one
                    // NoNetworkTimer runs.
                    if(timer != null)
                        timer.cancel();

                    timer = new Timer();
                    timer.schedule(new NoNetworkTimer(VehicleShipmentActivity.this, null), 100, 4000L);
                    break;
                }
            }
        });
    }

    /**
     * The title shows the down count over the completed down count, then the up count over the
     * completed up count. For example, 5 down with 2 done and 3 up with 0 done gives "Ki: 5 / 2 |
     * Be: 3 / 0". With no chosen vehicle shipment, the title is blank.
     */
    private void recalculatePackageCount()
    {
        if(getActionBar() != null)
        {
            VehicleShipment vs = Data.getChosenVehicleShipment();

            if(vs == null)
            {
                getActionBar().setTitle("");
            }
            else
            {
                getActionBar().setTitle("Ki: "
                        + vs.getDownCount() + " / " + vs.getCompletedDownCount()
                        + " | " + "Be: "
                        + vs.getUpCount() + " / " + vs.getCompletedUpCount());
            }
        }
    }
}
