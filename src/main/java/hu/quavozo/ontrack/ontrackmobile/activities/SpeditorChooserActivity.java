/*
 * Lists the speditors for a goods takeover on a given date and opens ShipmentTakeOverActivity for
 * the one picked. The date and task types arrive as intent extras, and a missing date or first
 * type closes the screen. The grid reads Data.shipmentsForGoods through SpeditorAdapter, and
 * refreshes ask CommunicationServiceManager to reload that data. While resumed, the activity
 * listens for connection, goods-refreshed and sync-complete actions: it registers in onResume,
 * unregisters in onPause, and updates the views on the UI thread for each action.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import hu.quavozo.ontrack.ontrackmobile.adapters.SpeditorAdapter;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;

import java.util.Date;

public class SpeditorChooserActivity extends Activity implements CommunicationService.ActionListener {

    public static final String TAG = "MINIMO_SPEDITORC";

    /**
     * Intent extra keys the caller must use. EXTRA_DATE holds epoch milliseconds, and EXTRA_TYPE2
     * is optional.
     */
    public static final String EXTRA_DATE = "DATE";
    public static final String EXTRA_TYPE1 = "TYPE1";
    public static final String EXTRA_TYPE2 = "TYPE2";

    private GridView speditorList;
    private SpeditorAdapter adapter;
    private View progressBar;
    private TextView error;
    private Button refresh;

    private Date date;
    private String shipmentTaskType1;
    private String shipmentTaskType2;

    /**
     * Skips the reload on the first onResume, so only later resumes refresh the data.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speditor_chooser);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setResult(RESULT_OK);

        Intent intent = getIntent();
        // Both the date and the first type are required. Without them, init never runs and the
        // views are never looked up.
        if (intent == null || !intent.hasExtra(EXTRA_DATE) || !intent.hasExtra(EXTRA_TYPE1)) {
            finish();

        } else {
            date = new Date(intent.getLongExtra(EXTRA_DATE, new Date().getTime()));
            shipmentTaskType1 = intent.getStringExtra(EXTRA_TYPE1);
            shipmentTaskType2 = intent.getStringExtra(EXTRA_TYPE2);

            init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Data.getShipmentTakeoverDate() == null || date == null) {
            finish();
        }

        // Marks takeover mode in Data on every resume.
        Data.setInTakeoverMode(true);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Listeners are added here and removed in onPause, so actions are handled only while the
        // screen is in front.
        initListeners();

        // Shows the grid if data is already loaded; otherwise shows the not-found text and the
        // refresh button.
        if (Data.shipmentsForGoods.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            speditorList.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.VISIBLE);

        } else {
            progressBar.setVisibility(View.GONE);
            speditorList.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
            refresh.setVisibility(View.GONE);
        }

        if (firstLoad) {
            firstLoad = false;
        } else {
            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        removeListeners();
    }

    private void removeListeners() {
        CommunicationService.removeListener("ACTION_CONNECTION_STATE_CHANGED", this);
        CommunicationService.removeListener("ACTION_GOODS_REFRESHED", this);
        CommunicationService.removeListener("ACTION_SYNC_COMPLETE", this);
    }

    private void initListeners() {
        CommunicationService.addListener("ACTION_CONNECTION_STATE_CHANGED", this);
        CommunicationService.addListener("ACTION_GOODS_REFRESHED", this);
        CommunicationService.addListener("ACTION_SYNC_COMPLETE", this);
    }

    private void init() {
        speditorList = findViewById(R.id.speditorList);
        progressBar = findViewById(R.id.progressBar);
        error = findViewById(R.id.vehicleShipmentNotFoundText);
        refresh = findViewById(R.id.refresh);

        adapter = new SpeditorAdapter(getApplicationContext(), getString(R.string.all));
        speditorList.setAdapter(adapter);
        // Opens the takeover screen for the tapped speditor, passing the same types under the keys
        // this screen reads itself. This screen stays beneath it.
        speditorList.setOnItemClickListener((parent, view, position, id) -> {
                    String speditor = (String) adapter.getItem(position);
                    setResult(RESULT_OK);

                    Intent intent = new Intent(getApplicationContext(), ShipmentTakeOverActivity.class);
                    intent.putExtra("SPEDITOR", speditor)
                          .putExtra("TYPE1", shipmentTaskType1)
                          .putExtra("TYPE2", shipmentTaskType2);
                    startActivity(intent);
                }
        );

        refresh.setOnClickListener((view) -> {
                    // This button reloads using the types from the intent, while refresh() below
                    // uses the types stored in Data.
                    CommunicationServiceManager.getInstance().getMobileReceiptOfGoodsData(date, shipmentTaskType1, shipmentTaskType2);
                }
        );
    }

    @Override
    public void onAction(String action, Bundle extras) {
        // View changes are posted to the UI thread through runOnUiThread.
        runOnUiThread(() -> {
            switch (action) {
                case "ACTION_SYNC_COMPLETE": {
                    adapter.notifyDataSetChanged();
                    break;
                }
                case "ACTION_CONNECTION_STATE_CHANGED": {
                    // Missing extras count as disconnected, so a connection action with no extras
                    // closes the screen.
                    if (!extras.getBoolean("connected", false) || extras.getBoolean("error", false)) {
                        finish();
                    }
                    break;
                }
                case "ACTION_GOODS_REFRESHED": {
                    boolean error = extras.getBoolean("error", false);
                    progressBar.setVisibility(View.GONE);

                    // An error or an empty result both show the not-found text with the refresh
                    // button. The progress bar is hidden in every case.
                    if (error || Data.shipmentsForGoods.isEmpty()) {
                        this.error.setVisibility(View.VISIBLE);
                        this.refresh.setVisibility(View.VISIBLE);

                    } else {
                        this.error.setVisibility(View.GONE);
                        this.refresh.setVisibility(View.GONE);
                        this.speditorList.setVisibility(View.VISIBLE);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Refresh still falls through to the default handling and returns its result.
        if (id == R.id.menu_refresh) {
            refresh();
        }

        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        if (date == null) {
            finish();
        }

        // Shows a centred loading toast right after the request. The grid updates when
        // ACTION_GOODS_REFRESHED is received.
        CommunicationServiceManager.getInstance().getMobileReceiptOfGoodsData(date, Data.getShipmentTakeOverType1(), Data.getShipmentTakeOverType2());

        Common.showTextWithToast(this, this.getString(R.string.loadingData), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
    }
}
