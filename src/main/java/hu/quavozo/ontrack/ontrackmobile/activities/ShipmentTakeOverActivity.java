/*
 * Lets the user take over goods shipments for one speditor, for one group, or for all of them,
 * shown in pages of 21 in a ViewPager. onCreate reads the intent extras and builds the list with
 * getShipments, which chooses between the server copy and a locally modified copy of each
 * shipment. The static list shipmentsByGroup is shared state: reDisplay clears and refills it from
 * the search text or a barcode prefix, and each PageFragment takes its own index range from it.
 * Barcodes, whether typed or scanned by the camera analyzer, go through setBarcodeText and
 * barcodeChanged, which either mark a stack item as scanned and record a wrapper modification or,
 * in serial id mode, attach serial ids. onResume registers CommunicationService listeners and
 * onPause removes them; their events redraw, restart or finish the screen.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.mlkit.common.MlKitException;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.TakeOverHelper;
import hu.quavozo.ontrack.ontrackmobile.adapters.SerialIdAdapter;
import hu.quavozo.ontrack.ontrackmobile.adapters.ShipmentTakeOverAdapter;
import hu.quavozo.ontrack.ontrackmobile.barcode.BarcodeScannerProcessor;
import hu.quavozo.ontrack.ontrackmobile.barcode.CameraXViewModel;
import hu.quavozo.ontrack.ontrackmobile.barcode.GraphicOverlay;
import hu.quavozo.ontrack.ontrackmobile.barcode.VisionImageProcessor;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.dialogs.NewShipmentDialog;
import hu.quavozo.ontrack.ontrackmobile.dialogs.WrapperListDialog;
import hu.quavozo.ontrack.ontrackmobile.models.CargoItem;
import hu.quavozo.ontrack.ontrackmobile.models.Customer;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.models.Vehicle;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.models.WrapperModification;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.WrapperModificationStore;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.PalletSpaceCalculator;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * As a CommunicationService.ActionListener it receives server events in onAction, and as
 * SetBarcode it takes scanner results through setBarcodeText.
 */
public class ShipmentTakeOverActivity extends FragmentActivity implements CommunicationService.ActionListener, SetBarcode {
    private static final String TAG = "MINIMO_TAKE_OVER";
	/**
	 * Page size for the pager; getCount rounds up, so 43 shipments give 3 pages and the last one
	 * shows 1 item.
	 */
	private static final int ITEMS_PER_PAGE = 21;
	/**
	 * Keys for the intent extras; the same keys also name the PageFragment arguments.
	 */
	public static final String EXTRA_SPEDITOR = "SPEDITOR";
	public static final String EXTRA_GROUP_ID = "GROUP_ID";
	public static final String EXTRA_GROUP_NAME = "GROUP_NAME";
	public static final String EXTRA_TYPE1 = "TYPE1";
	public static final String EXTRA_TYPE2 = "TYPE2";
	public static final String EXTRA_BEGIN = "BEGIN";
	public static final String EXTRA_END = "END";
	public static final String EXTRA_BARCODE = "BARCODE";
	/**
	 * True when the speditor extra equals the localized "all" string or the group id is
	 * "_ALL_ITEM_"; getShipments then takes every shipment, and the close and return-wrapper menu
	 * items are hidden.
	 */
	private boolean showAll = false;
	private String speditorName = "";
	private String groupId = "";
	private String groupName = "";
	private TextView runName;
	private TextView plateNumber;
	private static List<Shipment> shipmentsByGroup = new ArrayList<Shipment>(); // Must be static for separate PageFragment.
	private SectionsPagerAdapter mSectionsPagerAdapter;
    private MenuItem undoMenuItem;
	/**
	 * Set just before a data refresh is requested, so that the next ACTION_GOODS_REFRESHED
	 * restarts the activity instead of only redrawing it.
	 */
	private boolean isRestart = false;
	private boolean firstLoad = true; // No reload on the first resume.
	private ViewPager shipmentViewPager;
	private ViewGroup cameraPanel;
	private ViewGroup searchPanel;
	private ViewGroup barcodePanel;
	private ViewGroup serialNumbersContainer;
	private AbsListView serialNumbersList;
	private Timer timer;
	private Button resetBarcodeText;
	private EditText barcodeText;
	private EditText searchText;
	/**
	 * While true, barcodes are treated as serial ids for stackId within shipmentForStackId;
	 * toggleSerialNumbers sets all three fields together.
	 */
	private boolean isInSerialIdMode = false;
	private Shipment shipmentForStackId;
	private String stackId;
    private SerialIdAdapter serialIdAdapter = null;
	private static final int CAMERA_REQUEST_CODE = 199;
	private static final String STATE_HAS_BARCODE_READER = "STATE_HAS_BARCODE_READER";
	/**
	 * Whether the camera panel should be active; startCamera and stopCamera keep it current, and
	 * onSaveInstanceState saves it so a recreated screen restores the camera.
	 */
	private boolean hasBarcodeReader;

    // Vars for „mobile android barcode scanner”:
	private PreviewView previewView;
	private GraphicOverlay graphicOverlay;
	private ProcessCameraProvider cameraProvider;
	private Preview preview;
	private ImageAnalysis imageAnalysis;
	private VisionImageProcessor imageProcessor;
	/**
	 * Set to true on each bind, so that the first analyzed frame passes its size to the overlay
	 * once and later frames skip that step.
	 */
	private boolean needUpdateGraphicOverlayImageSourceInfo;

    /**
     * Task types from the intent; they are passed to data refresh requests, to closing, and to
     * each page adapter.
     */
    private String shipmentTaskType1;
    private String shipmentTaskType2;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipment_take_over);
		getActionBar().setDisplayHomeAsUpEnabled(true); // Display BACK button.

		// Get vars:
		Intent intent = getIntent();
		// The screen works only when TYPE1 is present; without it the activity is finished.
		if (intent != null && intent.hasExtra(EXTRA_TYPE1)) {
			// The speditor extra takes precedence over the group extras; showAll must be set
			// before getShipments, because getShipments reads it.
			if (intent.hasExtra(EXTRA_SPEDITOR)) {
				speditorName = intent.getStringExtra(EXTRA_SPEDITOR);
				if (getString(R.string.all).equals(speditorName))
					showAll = true;
				shipmentsByGroup = getShipments(false);

			} else {
				groupId = intent.getStringExtra(EXTRA_GROUP_ID);
				groupName = intent.getStringExtra(EXTRA_GROUP_NAME);
				if ("_ALL_ITEM_".equals(groupId))
					showAll = true;
				shipmentsByGroup = getShipments(true);
			}
            shipmentTaskType1 = intent.getStringExtra(EXTRA_TYPE1);
            shipmentTaskType2 = intent.getStringExtra(EXTRA_TYPE2);
			// Saved state wins over the intent extra, so a camera toggle the user made survives
			// recreation.
			if (savedInstanceState != null && savedInstanceState.containsKey(STATE_HAS_BARCODE_READER))
				hasBarcodeReader = savedInstanceState.getBoolean(STATE_HAS_BARCODE_READER, false);
			else {
				hasBarcodeReader = intent.getBooleanExtra(EXTRA_BARCODE, false);
			}
		} else {
			finish();
		}

		// Create the adapter that returns a fragment for each page of shipments:
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), shipmentsByGroup);

		// Set up the ViewPager with the sections adapter:
		shipmentViewPager = findViewById(R.id.shipmentContainer);
		shipmentViewPager.setAdapter(mSectionsPagerAdapter);
		shipmentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updatePageTitle(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		serialNumbersContainer = findViewById(R.id.serialNumbersContainer);
		serialNumbersList = findViewById(R.id.serialNumbersList);
		searchPanel = findViewById(R.id.searchPanel);
		barcodePanel = findViewById(R.id.barcodePanel);
		searchText = findViewById(R.id.searchText);
		// Every edit of the search box refilters the shipments at once.
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				reDisplay();
			}
		});

		barcodeText = findViewById(R.id.barcodeText);
		// setBarcodeText writes into this field, so outside serial id mode a scan reaches
		// barcodeChanged through this watcher, just as typing does.
		barcodeText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editText) {
				barcodeChanged(editText.toString());
			}
		});

		resetBarcodeText = findViewById(R.id.resetBarcodeText);
		plateNumber = findViewById(R.id.plateNumber);
		runName = findViewById(R.id.runName);

        // For „mobile android barcode scanner”:
		cameraPanel = findViewById(R.id.cameraPanel);
		previewView = findViewById(R.id.preview_view);
		graphicOverlay = findViewById(R.id.graphic_overlay);

		// getItem builds the first page fragment here if none exists yet, so a title appears
		// before the pager has created any page.
		updatePageTitle(0);
		if (hasBarcodeReader)
			startCamera();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_HAS_BARCODE_READER, hasBarcodeReader);
	}

	/**
	 * Returns a new list, never the shared one. The local copy of a shipment replaces the server
	 * copy when the server copy has no modifiedAt, or when the local modifiedAt is more than 10
	 * seconds newer. For example, local 60000 ms against server 45000 ms gives 50000 > 45000, so
	 * the local copy is used; local 50000 ms against server 45000 ms gives 40000 <= 45000, so the
	 * server copy is used.
	 */
	private List<Shipment> getShipments(boolean byGroup) {
		// In all mode the whole goods list is copied; otherwise the byGroup flag selects lookup by
		// group id or by speditor name.
		List<Shipment> shipments = showAll? new ArrayList<>(Data.shipmentsForGoods): (byGroup? Data.getGoodsByGroupId(groupId): Data.getGoodsBySpeditor(speditorName));
		List<Shipment> targetShipments = new ArrayList<>();

		// Use local copy of shipments:
		for (Shipment shipment: shipments) {
			Shipment localShipment = Data.localShipmentsForGoods.get(shipment.getId());

			if (localShipment != null && localShipment.getModifiedAt() != null && shipment.getModifiedAt() == null) {
				targetShipments.add(localShipment); // Local copy.
			}
			else if (localShipment != null && localShipment.getModifiedAt() != null && shipment.getModifiedAt() != null) {
				if (localShipment.getModifiedAt().getTime() - 10_000 <= shipment.getModifiedAt().getTime()) { // 10 seconds tolerance.
					targetShipments.add(shipment); // Server.
				} else {
					targetShipments.add(localShipment); // Local copy.
				}
			}
			else { // No localShipment (no modifications) or localShipment without getModifiedAt (never modified).
				targetShipments.add(shipment);
			}
		}

		Log.d(TAG, "get " + targetShipments.size() + " shipments.");

		return targetShipments;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a takeover date there is nothing to load or send, so the screen closes before
		// registering anything.
		if (Data.getShipmentTakeoverDate() == null) {
			finish();
			return;
		}

		Data.setInTakeoverMode(true);
		CommunicationService.addListener("ACTION_GOODS_REFRESHED", this);
		CommunicationService.addListener("ACTION_GOODS_SHIPMENT_REFRESHED", this);
		CommunicationService.addListener("ACTION_GOODS_TOOK_OVER", this);
		CommunicationService.addListener("ACTION_GOODS_TOOK_OVER_2", this);

		// Starts the no-network timer after 100 ms, but only if this speditor or group is already
		// in the process of finishing.
		startTimer(100);
		// Exposes this instance while it is in the foreground; onPause clears it again.
		Common.shipmentTakeOverActivity = this;

		// The data loaded in onCreate is current on the first resume. Later resumes ask the server
		// again and set isRestart, so the reply rebuilds the screen.
		if (firstLoad)
			firstLoad = false;
		else { // Refresh data (for other taken over list).
			isRestart = true;
            CommunicationServiceManager.getInstance().getMobileReceiptOfGoodsData(Data.getShipmentTakeoverDate(), shipmentTaskType1, shipmentTaskType2);
            Common.showTextWithToast(this, getString(R.string.loadingData), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
		}

		updateUndoMenuCaption();
		// On the first resume cameraProvider is still null and bindCamera returns at once; the
		// provider observer in startCamera does the binding instead.
		if (hasBarcodeReader)
			bindCamera();
 	}

	/**
	 * Cancels any previous timer, then schedules a NoNetworkTimer every 2 seconds after the given
	 * delay, only when the speditor name (ignoring case) or the group id is in a finishing list.
	 * If neither matches, no timer runs after the cancel.
	 */
	private void startTimer(int delay) {
		if (timer != null)
			timer.cancel();

		for (String speditor: Data.speditorTakeOverFinishing) {
			if (speditor.equalsIgnoreCase(speditorName)) {
                timer = new Timer();
                timer.schedule(new NoNetworkTimer(this, null), delay, 2_000);
                break;
			}
		}

		for (String groupId: Data.groupTakeOverFinishing) {
			if (groupId.equalsIgnoreCase(this.groupId)) {
                timer = new Timer();
                timer.schedule(new NoNetworkTimer(this, null), delay, 2_000);
                break;
			}
		}
	}

	@Override
    protected void onPause() {
		super.onPause();
		// Mirrors the four registrations in onResume, so a paused screen receives no server
		// events.
		CommunicationService.removeListener("ACTION_GOODS_REFRESHED", this);
		CommunicationService.removeListener("ACTION_GOODS_SHIPMENT_REFRESHED", this);
		CommunicationService.removeListener("ACTION_GOODS_TOOK_OVER", this);
		CommunicationService.removeListener("ACTION_GOODS_TOOK_OVER_2", this);

		if (timer != null)
			timer.cancel();

		Common.shipmentTakeOverActivity = null;

		// The analyzer's processor is stopped while paused; bindCamera in onResume creates a new
		// one.
		if (imageProcessor != null)
			imageProcessor.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageProcessor != null)
			imageProcessor.stop();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_shipment_take_over, menu);
		undoMenuItem = menu.findItem(R.id.action_undo);
		menu.findItem(R.id.action_close).setVisible(! showAll);
		// The return wrapper list is offered only for a real named group. It is hidden in speditor
		// mode, in all mode, and for a group whose name matches either of the two default-name
		// spellings, compared ignoring case.
		boolean returnWrapperListHidden = groupId == null || "".equals(groupId) || showAll || "default".equalsIgnoreCase(groupName) || "alapértelmezett".equalsIgnoreCase(groupName);
		menu.findItem(R.id.vsReturnWrapperList).setVisible(! returnWrapperListHidden);
		updateUndoMenuCaption();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that return true consume the click; the others fall through to the superclass call
		// below.
		switch (item.getItemId()) {
			case android.R.id.home: // Back button click.
				finish();
				return true;

			case R.id.action_add:
				showNewShipmentDialog();
				break;

			case R.id.action_close:
				closeTakeOver();
				return true;

			case R.id.action_undo:
				undo();
				return true;

			case R.id.vsReturnWrapperList:
				showVsReturnWrapperList();
				break;

			// Unlike the resume refresh, this uses the task types stored in Data rather than the
			// intent fields; isRestart makes the reply restart the screen.
			case R.id.menu_refresh:
				isRestart = true;
                CommunicationServiceManager.getInstance().getMobileReceiptOfGoodsData(Data.getShipmentTakeoverDate(), Data.getShipmentTakeOverType1(), Data.getShipmentTakeOverType2());
                Common.showTextWithToast(this, getString(R.string.loadingData), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
				break;

			case R.id.paging_left:
				shipmentViewPager.arrowScroll(View.FOCUS_LEFT);
				break;

			case R.id.paging_right:
				shipmentViewPager.arrowScroll(View.FOCUS_RIGHT);
				break;

			case R.id.paging_first:
				shipmentViewPager.setCurrentItem(0);
				break;

			case R.id.paging_last:
				// Pages are zero-based, so the last one is count - 1.
				shipmentViewPager.setCurrentItem(shipmentViewPager.getAdapter().getCount() - 1);
				break;

			// The barcode panel's visibility decides the toggle direction.
			case R.id.toggleBarcodeReader:
				if (barcodePanel.getVisibility() == View.VISIBLE)
					stopCamera();
				else
					startCamera();
				break;

			// The search and camera panels never show together: opening search stops the camera,
			// and startCamera closes search.
			case R.id.toggleSearch:
				if (searchPanel.getVisibility() == View.VISIBLE)
					stopSearch();
				else {
					stopCamera();
					searchPanel.setVisibility(View.VISIBLE);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Clearing the text fires the search watcher, so the full list is shown again.
	 */
	private void stopSearch() {
		searchPanel.setVisibility(View.GONE);
		resetSearchText(null);
	}

	@Override
	public void onAction(String actionName, Bundle parameters) {
		// Refresh events either restart (after a requested reload) or redraw; took-over events
		// close this screen when its own speditor or group is listed.
		if (actionName.equals("ACTION_GOODS_REFRESHED")) {
			if (isRestart) {
				isRestart = false;
				restart();
			} else {
				reDisplay();
				Common.cancelToast();
			}
		} else if (actionName.equals("ACTION_GOODS_SHIPMENT_REFRESHED")) {
			reDisplay();
		} else if (actionName.equals("ACTION_GOODS_TOOK_OVER")) {
			ArrayList<String> tookOverSpeditors = parameters.getStringArrayList("ACTION_GOODS_TOOK_OVER");
			if (tookOverSpeditors != null) {
				for (String tookOverSpeditor: tookOverSpeditors) {
					// Exact, case-sensitive match against the names sent with the event.
					if (speditorName.equals(tookOverSpeditor)) {
						finish();
						break;
					}
				}
			}
		} else if (actionName.equals("ACTION_GOODS_TOOK_OVER_2")) {
			ArrayList<String> tookOverGroups = parameters.getStringArrayList("ACTION_GOODS_TOOK_OVER_2");
			if (tookOverGroups != null) {
				for (String tookOverGroupId: tookOverGroups) {
					if (groupId.equals(tookOverGroupId)) {
						finish();
						break;
					}
				}
			}
		} else if (actionName.equals("ACTION_CONNECTION_STATE_CHANGED")) {
			startTimer(100);
		}
	}

	/**
	 * Rebuilds the shared list in place from fresh data. A non-empty barcode takes precedence over
	 * the search text, and both are lowercased first. The header shows run and plate only when
	 * exactly one shipment remains, the pages are reloaded, and in serial id mode the tracked
	 * shipment is swapped for its new instance.
	 */
	private void reDisplay() {
		String barcode = barcodeText.getText().toString().toLowerCase();
		String search = searchText.getText().toString().toLowerCase();

		shipmentsByGroup.clear(); // PageFragment reads this list, so it is reused instead of replaced.
		// Lookup is by group when speditorName is empty, otherwise by speditor; in all mode this
		// flag is ignored.
		List<Shipment> shipments = getShipments(speditorName == null || "".equals(speditorName));

		if ("".equals(barcode) && "".equals(search))
			shipmentsByGroup.addAll(shipments);
		else {
			for (Shipment shipment: shipments) {
				if ("".equals(barcode)) { // Text search.
					boolean match = false;
					for (PackageWrapperEntry entry: shipment.getCargo().getPackageList()) {
						// Quantities are matched as decimal text, so searching "1" also matches a
						// quantity of 12; entry types are compared as they are stored, without
						// lowercasing.
						if (String.valueOf(entry.getQuantity()).contains(search) || entry.getType().contains(search)) {
							match = true;
							break;
						}
					}

					for (PackageWrapperEntry entry: shipment.getCargo().getWrapperList()) {
						if (String.valueOf(entry.getQuantity()).contains(search) || entry.getType().contains(search)) {
							match = true;
							break;
						}
					}

					Customer sender = shipment.getSender();
					Customer customer = shipment.getCustomer();
					if (match
							|| Utils.contains(shipment.getSpeditorName(), search)
							|| Utils.contains(shipment.getWaybill(), search)
							|| Utils.contains(shipment.getWaybill2(), search)
							|| Utils.contains(shipment.getEkaer(), search)
							|| Utils.contains(shipment.getNote(), search)
							|| Utils.contains(sender.getName(), search)
							|| Utils.contains(sender.getZip(), search)
							|| Utils.contains(sender.getCity(), search)
							|| Utils.contains(sender.getAddress(), search)
							|| Utils.contains(customer.getName(), search)
							|| Utils.contains(customer.getZip(), search)
							|| Utils.contains(customer.getCity(), search)
							|| Utils.contains(customer.getAddress(), search)
                            || String.valueOf(shipment.getCargo().getKg()).contains(search))
						shipmentsByGroup.add(shipment);
				} else { // Barcode.
					// Barcode filtering checks the actual cargo items, not the planned cargo, and
					// matches a stack id prefix: barcode "ab1" matches stack id "AB12".
					for (CargoItem cargoItem: shipment.getActualCargo().getItemList()) {
						if (cargoItem.getStackId() != null && cargoItem.getStackId().toLowerCase().startsWith(barcode)) {
							shipmentsByGroup.add(shipment);
							break;
						}
					}
				}
			}
		}

		Log.d(TAG, "Re-displaying " + shipmentsByGroup.size() + " tasks.");

		if (shipmentsByGroup.size() == 1) {
			// Shown only for a single result, because then the run and the vehicle are
			// unambiguous.
			ShipmentTask externalShipmentTask = shipmentsByGroup.get(0).getExternalShipmentTask();
			runName.setText(externalShipmentTask.getVsName());
			plateNumber.setText("");
			VehicleShipment vehicleShipment = Data.getVehicleShipmentById(externalShipmentTask.getVehicleShipmentId());
			if (vehicleShipment != null) {
				Vehicle vehicle = vehicleShipment.getVehicle();
				if (vehicle != null) {
					plateNumber.setText(vehicle.getPlateNumber());
				}
			}
		} else {
			runName.setText("");
			plateNumber.setText("");
		}

		// The same list object is passed back; the overridden notifyDataSetChanged then reloads
		// every cached page.
		mSectionsPagerAdapter.setShipments(shipmentsByGroup);
		mSectionsPagerAdapter.notifyDataSetChanged();

		// Points shipmentForStackId at the fresh object with the same id, so that serial ids are
		// written into the copy that is shown; if no match is found, the old object is kept.
		if (isInSerialIdMode) {
			for (Shipment shipment: shipmentsByGroup) {
				if (shipment.getId().equals(shipmentForStackId.getId())) {
					shipmentForStackId = shipment;
					break;
				}
			}
		}
	}

	/**
	 * Closes this instance and opens a new one with the same mode, types and camera flag, so
	 * onCreate rebuilds everything from the current data. An empty group id means speditor mode.
	 */
	private void restart() {
		Log.i(TAG, "Re-start ShipmentTakeOverActivity");
		finish();

		Intent intent = new Intent(getApplicationContext(), ShipmentTakeOverActivity.class);
		if (groupId == null || "".equals(groupId)) {
			intent.putExtra(EXTRA_SPEDITOR, speditorName);
		} else {
			intent.putExtra(EXTRA_GROUP_ID, groupId);
			intent.putExtra(EXTRA_GROUP_NAME, groupName);
		}
		intent.putExtra(EXTRA_TYPE1, shipmentTaskType1);
		intent.putExtra(EXTRA_TYPE2, shipmentTaskType2);
		intent.putExtra(EXTRA_BARCODE, hasBarcodeReader);
		startActivity(intent);
	}

	/**
	 * Undo the last wrapper modification and recalculate pallet space.
	 */
	private void undo() {
		WrapperModification wrapperModification;
		if (groupId == null || "".equals(groupId))
			wrapperModification = WrapperModificationStore.getInstance().getLastBySpeditorName(speditorName, true);
		else
			wrapperModification = WrapperModificationStore.getInstance().getLastByGroupId(groupId, true);

		// Only shipments in the current filtered list are searched. The first wrapper entry of the
		// same type, ignoring case, gets the quantity reversed: a last change of +2 on an entry
		// now at 5 leaves 3.
		if (wrapperModification != null) {
			for (Shipment shipment: shipmentsByGroup) {
				if (shipment.getExternalShipmentTask().getId().equals(wrapperModification.shipmentTaskId)) {
					for (PackageWrapperEntry entry : shipment.getCargo().getWrapperList()) {
						if (entry.getType().equalsIgnoreCase(wrapperModification.type)) {
							entry.setQuantity(entry.getQuantity() + wrapperModification.quantity * -1);
							break;
						}
					}

					// A copy of the record with the negated quantity, sent so that the server
					// applies the reverse change.
					WrapperModification opposite = new WrapperModification(wrapperModification, wrapperModification.quantity * -1);
					PalletSpaceCalculator.reCalculatePalletSpace(shipment);
					updateUndoMenuCaption(); // Set menu text to last modification.
                    CommunicationServiceManager.getInstance().addWrapperModification(Data.getShipmentTakeoverDate(),
							opposite.shipmentId,
							opposite.shipmentTaskId,
							opposite.waybill,
							opposite.clientName,
							opposite.clientCity,
							opposite.speditorName,
							opposite.type,
							opposite.sizeName,
							opposite.height,
							opposite.weight,
							opposite.quantity,
							opposite.palletSpace,
							opposite.ramp,
							opposite.barcode);
					// Stamping modifiedAt and storing the shipment in the local map makes
					// getShipments prefer this copy until a server copy reports a modifiedAt no
					// more than 10 seconds older.
					shipment.setModifiedAt(new Date());
					Data.localShipmentsForGoods.put(shipment.getId(), shipment); // Update original list with local modified version.
					Log.d(TAG, "undo: " + opposite);
				}
			}
		}
	}

	/**
	 * Caption is "type-clientName" of the latest modification for this speditor or group, or "-"
	 * when there is none, passed through Utils.shortify with 8. Calls made before the menu exists
	 * only do the lookup.
	 */
	public void updateUndoMenuCaption() {
		String menuCaption = "-";
		WrapperModification wrapperModification;

		if (groupId == null || "".equals(groupId))
			wrapperModification = WrapperModificationStore.getInstance().getLastBySpeditorName(speditorName, false);
		else
			wrapperModification = WrapperModificationStore.getInstance().getLastByGroupId(groupId, false);

		if (wrapperModification != null)
			menuCaption = wrapperModification.type + "-" + wrapperModification.clientName;

		if (undoMenuItem != null)
			undoMenuItem.setTitle(getString(R.string.undo) + ": " + Utils.shortify(menuCaption, 8));
	}

	private void closeTakeOver() {
		AlertDialog.Builder closeDialog = new AlertDialog.Builder(this);
		closeDialog.setMessage(getString(R.string.closeTakeOverConfirmation))
				.setCancelable(true)
				.setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Closing is reported once for each task type; the second type is sent only
                    // when it is set.
                    CommunicationServiceManager.getInstance().takeOverFinished(Data.getShipmentTakeoverDate(), shipmentTaskType1, showAll, speditorName, groupId);
					if (shipmentTaskType2 != null && ! "".equals(shipmentTaskType2))
                        CommunicationServiceManager.getInstance().takeOverFinished(Data.getShipmentTakeoverDate(), shipmentTaskType2, showAll, speditorName, groupId);
					Log.d(TAG, "takeOverFinished: " + Data.getShipmentTakeoverDate() + ", " + speditorName);

					// Request data from server again:
					Handler mainHandler = new Handler(Looper.getMainLooper());
					// Posted on the main looper, so the reload request runs 3 seconds later on the
					// UI thread.
					mainHandler.postDelayed(() -> CommunicationServiceManager.getInstance().getMobileReceiptOfGoodsData(Data.getShipmentTakeoverDate(), Data.getShipmentTakeOverType1(), Data.getShipmentTakeOverType2()), 3_000); // 3 seconds.

					if (! showAll)
						Common.showTextWithToast(this, getString(R.string.closeWhenFinished), Toast.LENGTH_LONG);
					// These lists are what startTimer checks, so the add must come before
					// startTimer below, or no timer would start.
					if (groupId == null || "".equals(groupId))
						Data.speditorTakeOverFinishing.add(speditorName);
					else
						Data.groupTakeOverFinishing.add(groupId);

					startTimer(5_000); // Start no network timer.
				})
				.setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());
		AlertDialog alert = closeDialog.create();
		alert.show();
	}

	private void showNewShipmentDialog() {
		NewShipmentDialog newShipmentDialog = NewShipmentDialog.newInstance((speditorName == null? "": speditorName));
		newShipmentDialog.show(getSupportFragmentManager(), "");
		// After the new shipment is sent, ReloadTimerTask reloads the data and later reopens the
		// screen.
		newShipmentDialog.setCompletedListener(shipment -> {
            CommunicationServiceManager.getInstance().createShipment(Data.getShipmentTakeoverDate(), shipment);
			Log.d(TAG, "New shipment sent.");
			Timer timer = new Timer();
			timer.schedule(new ReloadTimerTask(), 3_000);
		});
	}

	private void showVsReturnWrapperList() {
		WrapperListDialog wrapperListDialog = WrapperListDialog.newInstance(groupId, groupName);
		wrapperListDialog.show(getSupportFragmentManager(), "");
	}

	private void updatePageTitle(int position) {
		PageFragment fragment = mSectionsPagerAdapter.getItem(position);
		if (fragment.getAdapter() != null && fragment.getAdapter().getCount() > 0) {
			ShipmentTakeOverAdapter adapter = fragment.getAdapter();
		}
		// A group name is preferred; the page number is 1-based. For example, page index 0 of 50
		// shipments shows "Name: 1 / 3 ".
		String pageTitle = (groupName == null || "".equals(groupName))? speditorName: groupName;
		pageTitle += ": " + (position + 1) + " / " + mSectionsPagerAdapter.getCount() + " ";
		getActionBar().setTitle(pageTitle);
	}

	/**
	 * A viewPage with one listView:
	 */
	public static class PageFragment extends Fragment {
		private ShipmentTakeOverAdapter adapter;
		private List<Shipment> shipments = new ArrayList<>();

		/**
		 * Stores the page bounds and filters as arguments and builds the adapter at once, so that
		 * updatePageTitle can query getAdapter before the page has a view.
		 */
		public static PageFragment newInstance(String type1, String type2, String groupId, String speditor, int begin, int end, boolean barcode) { // Called by SectionsPagerAdapter.getItem().
			PageFragment fragment = new PageFragment();
			Bundle params = new Bundle();
			params.putString(EXTRA_TYPE1, type1);
			params.putString(EXTRA_TYPE2, type2);
			params.putString(EXTRA_GROUP_ID, groupId);
			params.putString(EXTRA_SPEDITOR, speditor);
			params.putInt(EXTRA_BEGIN, begin);
			params.putInt(EXTRA_END, end);
			params.putBoolean(EXTRA_BARCODE, barcode);
			fragment.setArguments(params);
			fragment.init();
			Log.d(TAG, "New page with " + (end - begin) + " items.");
			return fragment;
		}

		public void init() {
			List<Shipment> shipmentList = new ArrayList<>();
			// Takes indexes begin up to the smaller of end and the list size, so a short last page
			// and an empty list both work.
			for (int index = getArguments().getInt(EXTRA_BEGIN); index < Math.min(getArguments().getInt(EXTRA_END), shipmentsByGroup.size()); index++)
				shipmentList.add(shipmentsByGroup.get(index));
			shipments = shipmentList;

            String type1 = getArguments().getString(EXTRA_TYPE1);
            String type2 = getArguments().getString(EXTRA_TYPE2);
			adapter = new ShipmentTakeOverAdapter(getActivity(), type1, type2, getArguments().containsKey(EXTRA_SPEDITOR)? getArguments().getString(EXTRA_SPEDITOR): "", getArguments().containsKey(EXTRA_GROUP_ID)? getArguments().getString(EXTRA_GROUP_ID): "", shipments);
		}

		/**
		 * Takes the same slice again from the refilled shared list and hands it to the existing
		 * adapter; the page keeps its bounds even if it now lies past the end of the list.
		 */
		public void reloadDataSet() {
			List<Shipment> shipmentList = new ArrayList<>();
			for (int index = getArguments().getInt(EXTRA_BEGIN); index < Math.min(getArguments().getInt(EXTRA_END), shipmentsByGroup.size()); index++)
				shipmentList.add(shipmentsByGroup.get(index));
			shipments = shipmentList;
			adapter.setDataSet(shipments);
			adapter.notifyDataSetChanged();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_shipment_take_over, rootView, false);
			ListView list = view.findViewById(R.id.shipmentList);
			// init runs again when the view is created, so the adapter is rebuilt with the
			// attached activity and the current slice.
			init();
			list.setAdapter(adapter);

			return view;
		}

		public ShipmentTakeOverAdapter getAdapter() {
			return adapter;
		}
	}

	/**
	 * A FragmentPagerAdapter that returns a fragment for each page of ITEMS_PER_PAGE shipments.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private List<Shipment> shipments;
		private Map<Integer, PageFragment> fragments = new HashMap<>();

		public SectionsPagerAdapter(FragmentManager fragmentManager, List<Shipment> shipments) {
			super(fragmentManager);
			this.shipments = shipments;
		}

		@Override
		public PageFragment getItem(int position) {
			PageFragment fragment = fragments.get(position);
			if (fragment == null) {
				// The bounds are the page's own, and the page clamps them to the list as it is
				// when it loads. With 50 shipments, page 2 gets begin 42 and end 63 and shows 42 to 49.
				int begin = position * ITEMS_PER_PAGE;
				int end = (position + 1) * ITEMS_PER_PAGE;
				fragment = PageFragment.newInstance(shipmentTaskType1, shipmentTaskType2, groupId, speditorName, begin, end, hasBarcodeReader);
				fragments.put(position, fragment);
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The fragment manager may hand back a page it restored instead of the one getItem
			// built, so the page actually shown is the one cached for reloads.
			PageFragment fragment = (PageFragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			// 0 shipments give 0 pages, 21 give 1, and 22 give 2.
			return (int) Math.ceil(shipments.size() / (double) ITEMS_PER_PAGE);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Zero-based, unlike the 1-based action bar title.
			return String.valueOf(position);
		}

		@Override // Must reload & notify Fragment's adapter:
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Every cached page is reloaded, including pages that are not currently on screen.
			for (PageFragment fragment: fragments.values()) {
				fragment.reloadDataSet();
			}
		}

		public void setShipments(List<Shipment> shipments) {
			this.shipments = shipments;
		}
	}

	/**
	 * Runs 3 seconds after a new shipment is sent. If a connection is allowed it requests fresh
	 * data, then 2 seconds later restarts the activity, unless the user has left it. TimerTask
	 * runs off the UI thread, hence runOnUiThread.
	 */
	private class ReloadTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(() -> {
				if (CommunicationServiceManager.getInstance().connectionIsAllowed()) {
                    CommunicationServiceManager.getInstance().getMobileReceiptOfGoodsData(Data.getShipmentTakeoverDate(), shipmentTaskType1, shipmentTaskType2); // Request data from server again.
					Common.showTextWithToast(ShipmentTakeOverActivity.this, getString(R.string.loadingData), Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
				}
				Timer timer = new Timer();
				timer.schedule(new RestartTimerTask(), 2_000);
			});
		}
	}

	/**
	 * Scheduled by ReloadTimerTask; it reopens the screen so that it is rebuilt from the data
	 * requested two seconds earlier.
	 */
	private class RestartTimerTask extends TimerTask {
		@Override
		public void run() {
			// A screen the user has left meanwhile is not opened again.
			if (!isFinishing() && !isDestroyed()) {
				restart();
			}
		}
	}

    /**
     * Enters serial id mode only when the barcode filter has narrowed the list to exactly one
     * shipment. The barcode text becomes the stack id, the inputs are locked and the pager is
     * replaced by the serial list, prefilled with the non-empty serial ids of that stack. Leaving
     * the mode unlocks the inputs and refilters.
     */
    public void toggleSerialNumbers(View view) {
        if (! isInSerialIdMode) {
			if (shipmentsByGroup.size() == 1 && barcodeText.length() > 0) {
				isInSerialIdMode = true;
				stackId = barcodeText.getText().toString();
				shipmentForStackId = shipmentsByGroup.get(0);
				barcodeText.setEnabled(false);
				resetBarcodeText.setEnabled(false);
				shipmentViewPager.setVisibility(View.GONE);
				serialNumbersContainer.setVisibility(View.VISIBLE);
				serialIdAdapter = new SerialIdAdapter(this);
				if (shipmentForStackId.getCargo().getItemList() != null) {
					for (CargoItem cargoItem: shipmentForStackId.getCargo().getItemList()) {
						if (stackId.equalsIgnoreCase(cargoItem.getStackId())) {
							if (cargoItem.getSerialId() != null && ! cargoItem.getSerialId().equals(""))
								serialIdAdapter.add(cargoItem.getSerialId());
						}
					}
				}
				serialNumbersList.setAdapter(serialIdAdapter);
			} else
				Common.showTextWithToast(this, getString(R.string.serialIdToggle), Toast.LENGTH_LONG, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
        } else {
			isInSerialIdMode = false;
			barcodeText.setEnabled(true);
			resetBarcodeText.setEnabled(true);
			shipmentViewPager.setVisibility(View.VISIBLE);
			serialNumbersContainer.setVisibility(View.GONE);
			reDisplay();
		}
    }

	/**
	 * Clearing the field fires its watcher, which reruns barcodeChanged with an empty code, so
	 * only reDisplay runs.
	 */
	public void resetBarcodeText(View view) {
		barcodeText.setText("");
		runName.setText("");
		plateNumber.setText("");
	}

	public void resetSearchText(View view) {
		searchText.setText("");
	}

//	############
//	# SCANNING #
//	############

	/**
	 * Sets the scanned barcode; in serial id mode the barcode is processed directly.
	 */
	@Override
	public void setBarcodeText(String barcode) {
		if (isInSerialIdMode)
			barcodeChanged(barcode);
		else {
			if (barcodeText.getText().toString().compareToIgnoreCase(barcode) != 0)
				barcodeText.setText(barcode.toLowerCase());
		}
	}

	/**
	 * Handles a scanned barcode: marks the matching stack as scanned, or stores it as a serial id in serial id mode.
	 */
	public void barcodeChanged(String scannedBarcode) {
		// Outside serial id mode reDisplay runs first, so that shipmentsByGroup is already
		// filtered by this barcode when it is checked below.
		scannedBarcode = scannedBarcode.toLowerCase();
		if (! isInSerialIdMode)
			reDisplay(); // For this.shipmentsByGroup (but only if not serial id mode!).
		if (! "".equals(scannedBarcode)) {
			boolean alreadyScanned = false;
			// A code in the global scanned set is rejected first. After that, serial id mode
			// checks the shipment's serial ids, and normal mode checks for any scanned item with
			// this stack id across all shipments.
			if (Data.containsScannedBarcodes(scannedBarcode))
				alreadyScanned = true;
			else {
				if (isInSerialIdMode) {
					if (shipmentForStackId.getCargo() != null && shipmentForStackId.getCargo().getItemList() != null) {
						for (CargoItem cargoItem: shipmentForStackId.getCargo().getItemList()) {
							if (scannedBarcode.equalsIgnoreCase(cargoItem.getSerialId())) {
								alreadyScanned = true;
								break;
							}
						}
					}
				} else { // Check all shipments (not only the current list).
					BREAK:
					for (Shipment shipment: Data.shipmentsForGoods) {
						if (shipment.getCargo() != null && shipment.getCargo().getItemList() != null) {
							for (CargoItem cargoItem: shipment.getCargo().getItemList()) {
								if (scannedBarcode.equalsIgnoreCase(cargoItem.getStackId()) && cargoItem.isScanned()) {
									alreadyScanned = true;
									break BREAK;
								}
							}
						}
					}
				}
			}

			if (alreadyScanned)
				Common.showTextWithToast(this, getString(R.string.alreadyScanned), Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
			else {
				// Nothing is recorded unless exactly one shipment matches; with zero or several
				// matches the scan only filters.
				if (shipmentsByGroup.size() == 1 || isInSerialIdMode) {
					if (! isInSerialIdMode) {
						shipmentViewPager.setCurrentItem(0);
						Shipment shipment = shipmentsByGroup.get(0);
						int index = -1;
						// Finds the first actual-cargo item whose stack id equals the code,
						// ignoring case, and marks it as scanned both on the item and in the
						// global set.
						List<CargoItem> itemList = shipment.getActualCargo().getItemList();
						for (int position = 0; position < itemList.size(); position++) {
							CargoItem cargoItem = itemList.get(position);
							if (cargoItem.getStackId() != null && cargoItem.getStackId().equalsIgnoreCase(scannedBarcode)) {
								index = position;
								Data.addScannedBarcode(scannedBarcode);
								cargoItem.setScanned(true);
								break;
							}
						}

						if (index >= 0) {
							List<PackageWrapperEntry> items = new ArrayList<>();

							// Expands the package list into one entry per unit, in order. With
							// packages A×2 and B×3 the sequence is A,A,B,B,B, so item index 3
							// gives type B, and an index past the end, such as 7, gives the last
							// unit, B.
							shipment.getActualCargo().getPackageList().forEach(packageWrapperEntry -> {
								for (int count = 0; count < packageWrapperEntry.getQuantity(); count++) {
									PackageWrapperEntry newPackageEntry = new PackageWrapperEntry(packageWrapperEntry);
									newPackageEntry.setQuantity(1);
									items.add(newPackageEntry);
								}
							});

							String currentType = "?";
							if (items.size() > 0)
								currentType = items.get(Math.min(items.size() -1, index)).getType();

							// This setting stops the scan before any wrapper change is recorded,
							// although the item has already been marked as scanned above.
							if (Data.getAccountSettings() != null && Data.getAccountSettings().getPublicSettings().isNoTakeoverFromBarcode())
								return;
							// Records one unit of the derived type for this shipment, tagged with
							// the scanned code.
							TakeOverHelper.addWrapperModification(this, groupId, shipment, currentType, null, "", null, null, 1, 0.0, null, scannedBarcode);
							Common.showTextWithToast(this, shipment.getClient().getName() + " +1 " + currentType, Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
						}
					} else {
						// The code is written into the first item of the stack that has no serial
						// id; if none is free, the code still goes to the list, to TakeOverHelper
						// and to the scanned set.
						serialIdAdapter.add(scannedBarcode);
						if (shipmentForStackId.getCargo() != null && shipmentForStackId.getCargo().getItemList() != null) {
							for (CargoItem cargoItem: shipmentForStackId.getCargo().getItemList()) {
								if (stackId.equalsIgnoreCase(cargoItem.getStackId()) && (cargoItem.getSerialId() == null || cargoItem.getSerialId().equals(""))) {
									cargoItem.setSerialId(scannedBarcode);
									break;
								}
							}
						}
						TakeOverHelper.setSerialId(false, shipmentForStackId, stackId, scannedBarcode);
						Data.addScannedBarcode(scannedBarcode);
					}
				}
			}
		}
	}

    /**
     * Reverses a serial id assignment: TakeOverHelper gets the true flag, the first item holding
     * that id is blanked, and the code leaves the global scanned set, so it can be scanned again.
     */
    public void removeSerialId(String scannedBarcode) {
        TakeOverHelper.setSerialId(true, shipmentForStackId, stackId, scannedBarcode);
		if (shipmentForStackId.getCargo() != null && shipmentForStackId.getCargo().getItemList() != null) {
			for (CargoItem cargoItem: shipmentForStackId.getCargo().getItemList()) {
				if (scannedBarcode.equalsIgnoreCase(cargoItem.getSerialId())) {
					cargoItem.setSerialId("");
					break;
				}
			}
		}
		Data.removeScannedBarcode(scannedBarcode);
    }

    // Mobile android barcode scanner:

	private void bindCamera() {
		if (cameraProvider == null || ! hasCameraPermission())
			return;

		cameraProvider.unbindAll();
		if (cameraProvider == null)
			return;

		if (preview != null)
			cameraProvider.unbind(preview);

		preview = new Preview.Builder().build();
		preview.setSurfaceProvider(previewView.getSurfaceProvider());
		CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
		Camera camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview);
		if (cameraProvider == null)
			return;

		if (imageAnalysis != null)
			cameraProvider.unbind(imageAnalysis);

		if (imageProcessor != null)
			imageProcessor.stop();

		imageProcessor = new BarcodeScannerProcessor(this, camera);
		ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
		Size targetResolution = new Size(1920, 1080); // Requested resolution.
		builder.setTargetResolution(targetResolution);
		imageAnalysis = builder.build();

		needUpdateGraphicOverlayImageSourceInfo = true;
		imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
			if (needUpdateGraphicOverlayImageSourceInfo) {
				int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
				// For a frame rotated 90 or 270 degrees the width and height are swapped, so a
				// 1920x1080 frame sets the overlay to 1080x1920.
				if (rotationDegrees == 0 || rotationDegrees == 180) {
					graphicOverlay.setImageSourceInfo(
							imageProxy.getWidth(), imageProxy.getHeight(), /* isFlipped= */ false);
				} else {
					graphicOverlay.setImageSourceInfo(
							imageProxy.getHeight(), imageProxy.getWidth(), /* isFlipped= */ false);
				}
				needUpdateGraphicOverlayImageSourceInfo = false;
			}
			try {
				// An ML Kit failure on one frame is logged and shown as a toast, and the analyzer
				// keeps running for later frames.
				imageProcessor.processImageProxy(imageProxy, graphicOverlay);
			} catch (MlKitException e) {
				Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
				Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
		});

		cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
	}

	private void startCamera() {
		stopSearch(); // Only one searchPanel.setVisibility(View.VISIBLE).
		barcodePanel.setVisibility(View.VISIBLE);
		cameraPanel.setVisibility(View.VISIBLE);
		// The provider arrives asynchronously through LiveData; the observer stores it and binds
		// once permission exists. Otherwise the permission result handler does the binding.
		new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
				.get(CameraXViewModel.class)
				.getProcessCameraProvider()
				.observe(
						this,
						provider -> {
							cameraProvider = provider;
							if (hasCameraPermission())
								bindCamera();
						});
		if (! hasCameraPermission())
			requestCameraPermission();

		// Set even before permission is granted, so the camera is tried again on resume or
		// recreation.
		hasBarcodeReader = true;
	}

	private void stopCamera() {
		barcodePanel.setVisibility(View.GONE);
		cameraPanel.setVisibility(View.GONE);
		// Clearing the barcode also drops the barcode filter through the field's watcher.
		resetBarcodeText(null);
		if (cameraProvider != null) {
			cameraProvider.unbindAll();
			if (preview != null)
				cameraProvider.unbind(preview);

			if (imageAnalysis != null)
				cameraProvider.unbind(imageAnalysis);
		}

		if (imageProcessor != null)
			imageProcessor.stop();
		imageProcessor = null;

		hasBarcodeReader = false;
	}

	private boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
				PackageManager.PERMISSION_GRANTED;
	}

	private void requestCameraPermission() {
		this.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Binds only for this request code and when the first result is a grant; a denial leaves
		// the panel visible but empty.
		if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			bindCamera();
	}

}
