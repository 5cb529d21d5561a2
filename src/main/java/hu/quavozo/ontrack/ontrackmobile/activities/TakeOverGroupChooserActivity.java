/*
 * Lets the user pick one group of shipments awaiting takeover and opens the takeover screen for
 * that group. onCreate reads a date and one or two task types from the launching intent and closes
 * at once if the date or the first type is missing. Otherwise init wires the grid and builds its
 * entries from the shared Data.shipmentsForGoods list. While resumed, the activity listens to
 * CommunicationService events: a goods refresh or a sync rebuilds the list, and a lost or failing
 * connection closes the screen. Manual refreshes, and every resume after the first, request goods
 * data through CommunicationServiceManager, and the answer arrives later as an event.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.adapters.TakerOverGroupAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TakeOverGroupChooserActivity extends Activity implements CommunicationService.ActionListener
{
    public static final String EXTRA_DATE = "DATE";
    public static final String EXTRA_TYPE1 = "TYPE1";
    public static final String EXTRA_TYPE2 = "TYPE2";

    /**
     * Id of the synthetic first grid entry that stands for all groups; it is passed on as GROUP_ID
     * exactly like a real group id.
     */
    static public final String ALL_ITEM_STRING = "_ALL_ITEM_";

    private GridView groupList;
    private TextView nothingToTakeOver;
    private Button refresh;
    private View progressBar;

    private TakerOverGroupAdapter adapter;

    private Date date;
    private String shipmentTaskType1;
    private String shipmentTaskType2;

    /**
     * Lets onResume skip the reload on the first resume, because init has just built the list from
     * the data already held.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_take_over_group_chooser);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // The date and type1 are both required; type2 may be absent, in which case getStringExtra
        // yields null and that null is passed on to the next screen.
        if(intent != null && intent.hasExtra(EXTRA_DATE) && intent.hasExtra(EXTRA_TYPE1))
        {
            // hasExtra was checked above, so the current-time default applies only if the extra
            // holds a value that is not a long.
            date = new Date(intent.getLongExtra(EXTRA_DATE, new Date().getTime()));
            shipmentTaskType1 = intent.getStringExtra(EXTRA_TYPE1);
            shipmentTaskType2 = intent.getStringExtra(EXTRA_TYPE2);
            init();
        }
        else
        {
            finish();
        }
    }

    private void init()
    {
        groupList = findViewById(R.id.groupList);
        progressBar = findViewById(R.id.progressBar);
        nothingToTakeOver = findViewById(R.id.vehicleShipmentNotFoundText);
        refresh = findViewById(R.id.refresh);

        // Starts empty; syncItemList fills it a few lines later.
        adapter = new TakerOverGroupAdapter(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        groupList.setAdapter(adapter);

        syncItemList();

        groupList.setOnItemClickListener((parent, view, position, id) ->
        {
            TakerOverGroupAdapter.Item item = adapter.getItem(position);

            // The OK result is set before the takeover screen opens, so the caller sees success as
            // soon as any group is tapped.
            setResult(Activity.RESULT_OK);

            Intent intent = new Intent(getApplicationContext(), ShipmentTakeOverActivity.class);

            intent.putExtra(EXTRA_TYPE1, shipmentTaskType1);
            intent.putExtra(EXTRA_TYPE2, shipmentTaskType2);
            // For the all-groups entry this sends ALL_ITEM_STRING as the id.
            intent.putExtra("GROUP_ID", item.id);
            intent.putExtra("GROUP_NAME", item.displayName);

            startActivity(intent);
        });

        // Only sends the request; the outcome comes back as ACTION_GOODS_REFRESHED in onAction.
        refresh.setOnClickListener((view) -> CommunicationServiceManager.getInstance().getMobileReceiptOfGoodsData(date, shipmentTaskType1, shipmentTaskType2));
    }

    /**
     * Builds one entry per external shipment task from its group id and a label joining the
     * non-empty vehicle-shipment, driver and subcontractor names with " - ". For example, "VS1",
     * null and "Sub" give "VS1 - Sub". The HashSet collapses entries that compare equal.
     */
    private void syncItemList()
    {
        Set<TakerOverGroupAdapter.Item> groupSet = new HashSet<>();

        for(Shipment shipment : Data.shipmentsForGoods)
        {
            ShipmentTask st = shipment.getExternalShipmentTask();

            List<String> toJoin = new ArrayList<>();
            toJoin.add(st.getVsName());
            toJoin.add(st.getDriverName());
            toJoin.add(st.getSubcontractorName());

            String displayName = TextUtils.join(" - ", toJoin.stream().filter(s -> s != null && !"".equals(s)).collect(Collectors.toList()));

            groupSet.add(new TakerOverGroupAdapter.Item(st.getGroupId(), displayName.trim()));
        }

        // Entries are sorted by their natural order, and only then is the all entry inserted at
        // index 0, so it always stays first. An empty shipment list leaves only the all entry.
        List<TakerOverGroupAdapter.Item> items = new ArrayList<>(groupSet);

        Collections.sort(items);
        items.add(0, new TakerOverGroupAdapter.Item(ALL_ITEM_STRING, getString(R.string.all)));

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(Data.getShipmentTakeoverDate() == null || date == null)
            finish();

        // Marks the shared Data as being in takeover mode; VehicleShipmentActivity clears this
        // flag in its onResume.
        Data.setInTakeoverMode(true);

        if(adapter != null)
            adapter.notifyDataSetChanged();

        // Listeners are added here and removed in onPause, so events are handled only while the
        // screen is in the foreground.
        initListeners();

        // With no shipments yet, the progress bar stays up until an ACTION_GOODS_REFRESHED event
        // settles the view.
        if(Data.shipmentsForGoods.isEmpty())
        {
            progressBar.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
        }

        nothingToTakeOver.setVisibility(View.GONE);
        refresh.setVisibility(View.GONE);

        // The first resume directly follows onCreate, which already built the list; later resumes,
        // such as returning from the takeover screen, reload from the server.
        if(firstLoad)
        {
            firstLoad = false;
        }
        else
        {
            refresh();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        removeListeners();
    }

    private void removeListeners()
    {
        CommunicationService.removeListener("ACTION_CONNECTION_STATE_CHANGED", this);
        CommunicationService.removeListener("ACTION_GOODS_REFRESHED", this);
        CommunicationService.removeListener("ACTION_SYNC_COMPLETE", this);
    }

    private void initListeners()
    {
        CommunicationService.addListener("ACTION_CONNECTION_STATE_CHANGED", this);
        CommunicationService.addListener("ACTION_GOODS_REFRESHED", this);
        CommunicationService.addListener("ACTION_SYNC_COMPLETE", this);

    }

    /**
     * All handling is posted to the UI thread because every branch changes views.
     */
    @Override
    public void onAction(String action, Bundle params)
    {
        runOnUiThread(() ->
        {
            switch(action)
            {
                case "ACTION_CONNECTION_STATE_CHANGED":
                {
                    // Closes when the event reports a disconnection or an error; a missing
                    // "connected" flag counts as disconnected.
                    if(!params.getBoolean("connected", false) || params.getBoolean("error", false))
                    {
                        finish();
                    }
                    break;
                }

                case "ACTION_GOODS_REFRESHED":
                {
                    boolean error = params.getBoolean("error", false);
                    progressBar.setVisibility(View.GONE);

                    // An error and an empty result both show the nothing-to-take-over text and the
                    // refresh button; the grid's own visibility is left unchanged in that branch.
                    if(!error && !Data.shipmentsForGoods.isEmpty())
                    {
                        nothingToTakeOver.setVisibility(View.GONE);
                        refresh.setVisibility(View.GONE);
                        groupList.setVisibility(View.VISIBLE);

                        syncItemList();
                    }
                    else
                    {
                        nothingToTakeOver.setVisibility(View.VISIBLE);
                        refresh.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case "ACTION_SYNC_COMPLETE":
                {
                    // Only rebuilds the entries; visibility of the views stays as it is.
                    syncItemList();
                    break;
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_refresh:
            {
                refresh();
                break;
            }
            case android.R.id.home:
            {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike the refresh button in init, which sends this screen's own type fields, this reads
     * both types from Data.
     */
    private void refresh()
    {
        if(date == null)
            finish();

        CommunicationServiceManager.getInstance().getMobileReceiptOfGoodsData(date, Data.getShipmentTakeOverType1(), Data.getShipmentTakeOverType2());
        // The toast only announces the request; the result still comes through onAction.
        Common.showTextWithToast(this, getString(R.string.loadingData), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
    }
}
