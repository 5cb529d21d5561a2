/*
 * Shows a non-cancelable dialog for entering return wrapper types and quantities for one vehicle
 * shipment. On creation it reads the shipment id and name from its arguments, shows a loading view
 * and fetches the shipment as JSON over its own request queue, with the shipment takeover date in
 * the URL. When a shipment arrives, eight spinner and quantity rows are filled from its return
 * wrapper list and Save appears. Save needs at least one quantity; it then rewrites the shipment's
 * list from the rows and passes it to the communication service manager. The queue is cancelled
 * and stopped when the view is destroyed.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.InputFilterMinMax;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WrapperListDialog extends DialogFragment {

    private static final String EXTRA_VS_ID = "VS_ID";
	private static final String EXTRA_VS_NAME = "VS_NAME";
	/**
	 * Only the date part comes from the Date; the time and the Z are literal text, so every moment
	 * on one UTC day gives the same string ending in T00:00Z.
	 */
	private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00'Z'");
	/**
	 * vsId goes into the request URL; vsName is only shown as the dialog title.
	 */
	private String vsId, vsName;
	/**
	 * Stays null until a response parses, and initWrapperList and saveWrappers return early while
	 * it is null.
	 */
	private VehicleShipment vehicleShipment;
	/**
	 * Created lazily by getVolleyQueue and stopped and set to null in onDestroyView.
	 */
	private RequestQueue queue;

	/**
	 * The values travel in the arguments bundle and are read back in onCreateView.
	 */
	public static WrapperListDialog newInstance(String vsId, String vsName) {
		WrapperListDialog frag = new WrapperListDialog();
		Bundle args = new Bundle();
		args.putString(EXTRA_VS_ID, vsId);
		args.putString(EXTRA_VS_NAME, vsName);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = View.inflate(getActivity(), R.layout.wrapper_list, null);

		// Do not show title
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back and outside touches do not close the dialog; only Cancel or a Save with at least
		// one quantity dismisses it.
		setCancelable(false);

		Bundle bundle = getArguments();
		if (bundle != null) {
			vsId = bundle.getString(EXTRA_VS_ID);
			vsName = bundle.getString(EXTRA_VS_NAME);
		}

		// The arguments are read before init because init writes vsName into the title.
		init(view);
		loadData(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A request still open when the dialog closes is cancelled, so no answer reaches a view
		// that is gone, and the queue's threads end.
		if (queue != null) {
			queue.cancelAll(request -> true);
			queue.stop();
			queue = null;
		}
	}

	private void init(final View view){

		setStyle(DialogFragment.STYLE_NORMAL, 0);

		// The list stays hidden behind the loading view until a shipment has loaded.
		view.findViewById(R.id.loadingData).setVisibility(View.VISIBLE);
		view.findViewById(R.id.wrapperScrollView).setVisibility(View.GONE);

		((TextView)view.findViewById(R.id.nameOfTheRun)).setText(vsName);

		view.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		View btnSave = view.findViewById(R.id.btnSave);
		// Save stays hidden until the response handler shows it, after a shipment has parsed.
		btnSave.setVisibility(View.GONE);
		btnSave.setOnClickListener(new OnClickListener() {
				@Override
			public void onClick(View v) {
				List<EditText> quantityTextViews = new ArrayList<>(8);
				quantityTextViews.add(view.findViewById(R.id.quantity1));
				quantityTextViews.add(view.findViewById(R.id.quantity2));
				quantityTextViews.add(view.findViewById(R.id.quantity3));
				quantityTextViews.add(view.findViewById(R.id.quantity4));
				quantityTextViews.add(view.findViewById(R.id.quantity5));
				quantityTextViews.add(view.findViewById(R.id.quantity6));
				quantityTextViews.add(view.findViewById(R.id.quantity7));
				quantityTextViews.add(view.findViewById(R.id.quantity8));
				// One non-empty field is enough, and "0" counts as non-empty; for example, with
				// only quantity3 filled the dialog saves and closes, and addWrapper leaves out the
				// empty rows.
				for (EditText quantity : quantityTextViews) {
					if (! "".equals(quantity.getText().toString())) {
						saveWrappers(view);
						dismiss();
						return;
					}
				}
				// All eight fields are empty, so the user is told and the dialog stays open.
				Common.showTextWithToast(getActivity(), getString(R.string.wrappersAreMandatory), Toast.LENGTH_LONG);
			}
		});

	}

	private void loadData(final View view){
		try {
			// The zone is set before each format so the date is taken in UTC.
			isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			final Date startDate = Data.getShipmentTakeoverDate();
			final String startDateText = isoDateFormat.format(startDate);

			// The URL is the server address, then /api/vehicle-shipment/, the formatted date, the
			// shipment id and a trailing slash.
			String url = SPUtils.getServerAddress() + "/api/vehicle-shipment/" + startDateText + "/" + vsId + "/";
			StringRequest vehicleShipmentRequest = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {

							// If the body parses to null, or the request fails (the error listener
							// only tells the user), the loading view stays and Save stays hidden.
							// Only Cancel then closes.
							vehicleShipment = new Gson().fromJson(response, VehicleShipment.class);
							if(vehicleShipment != null) {
								// The takeover date becomes the shipping date that saveWrappers
								// later sends.
								vehicleShipment.setShippingDate(startDate);
								initWrapperList(view);

								view.findViewById(R.id.loadingData).setVisibility(View.GONE);
								view.findViewById(R.id.wrapperScrollView).setVisibility(View.VISIBLE);
								view.findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Common.showTextWithToast(getActivity(), getString(R.string.error), Toast.LENGTH_LONG);
						}
					}) {
				/**
				 * Passing some request headers
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Copies the base headers and adds the session cookie from the communication
					// service manager.
					HashMap<String, String> headers = new HashMap<String, String>(super.getHeaders());
					headers.put("Cookie", CommunicationServiceManager.getInstance().getCookie());
					return headers;
				}
			};
			// No caching, and zero retries, so there is exactly one attempt, limited by the
			// service's socket timeout.
			vehicleShipmentRequest.setShouldCache(false);
			vehicleShipmentRequest.setRetryPolicy(new DefaultRetryPolicy(CommunicationService.SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			getVolleyQueue().add(vehicleShipmentRequest);

		} catch (Exception e) {
			// A failure while building or queueing the request is only printed, and the dialog
			// stays on the loading view.
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives each of the eight spinners the wrapper name list and limits each quantity field, then
	 * pre-fills rows from the shipment's return wrappers.
	 */
	private void initWrapperList(View view) {
		if (vehicleShipment == null)
			return;
		List<Spinner> spinners = new ArrayList<>();
		spinners.add(view.findViewById(R.id.spinner1));
		setWrappers(spinners.get(0));
		spinners.add(view.findViewById(R.id.spinner2));
		setWrappers(spinners.get(1));
		spinners.add(view.findViewById(R.id.spinner3));
		setWrappers(spinners.get(2));
		spinners.add(view.findViewById(R.id.spinner4));
		setWrappers(spinners.get(3));
		spinners.add(view.findViewById(R.id.spinner5));
		setWrappers(spinners.get(4));
		spinners.add(view.findViewById(R.id.spinner6));
		setWrappers(spinners.get(5));
		spinners.add(view.findViewById(R.id.spinner7));
		setWrappers(spinners.get(6));
		spinners.add(view.findViewById(R.id.spinner8));
		setWrappers(spinners.get(7));

		List<EditText> quantityTextViews = new ArrayList<>(spinners.size());
        quantityTextViews.add(view.findViewById(R.id.quantity1));
        quantityTextViews.add(view.findViewById(R.id.quantity2));
        quantityTextViews.add(view.findViewById(R.id.quantity3));
        quantityTextViews.add(view.findViewById(R.id.quantity4));
        quantityTextViews.add(view.findViewById(R.id.quantity5));
        quantityTextViews.add(view.findViewById(R.id.quantity6));
        quantityTextViews.add(view.findViewById(R.id.quantity7));
        quantityTextViews.add(view.findViewById(R.id.quantity8));

        for (EditText quantity : quantityTextViews) {
            // Input outside 0 to 9999 is rejected as it is typed.
            quantity.setFilters(new InputFilter[]{new InputFilterMinMax(0, 9999)});
        }

		List<PackageWrapperEntry> wrapperList = vehicleShipment.getReturnWrapperList();
		if (wrapperList == null)
			return;
		// At most eight entries are shown; with ten entries, the first eight fill the rows and the
		// last two are ignored.
		for (int i=0, numberOfWrappers=Math.min(wrapperList.size(), quantityTextViews.size()); i<numberOfWrappers; ++i) {
			PackageWrapperEntry pw = wrapperList.get(i);
			Spinner spinner = spinners.get(i);
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
			// A type missing from the names gives -1, so that row keeps the spinner's first item
			// and an empty quantity, and the next entry still goes to the next row.
			int pos = adapter.getPosition(pw.getType());
			if (pos >= 0) {
                spinner.setSelection(pos);
                // The quantity is rounded to a whole number, so 2.5 is shown as 3.
                quantityTextViews.get(i).setText(String.valueOf(Math.round(pw.getQuantity())));
            }
		}
	}

	/**
	 * Collects the filled rows, replaces the shipment's return list with them in place, and sends
	 * the same pairs, in row order, to the communication service manager.
	 */
	private void saveWrappers(View view) {
		if (vehicleShipment == null)
			return;
		List<Pair<Double, String>> list = new ArrayList<>();
		addWrapper(list, view, R.id.spinner1, R.id.quantity1);
		addWrapper(list, view, R.id.spinner2, R.id.quantity2);
		addWrapper(list, view, R.id.spinner3, R.id.quantity3);
		addWrapper(list, view, R.id.spinner4, R.id.quantity4);
		addWrapper(list, view, R.id.spinner5, R.id.quantity5);
		addWrapper(list, view, R.id.spinner6, R.id.quantity6);
		addWrapper(list, view, R.id.spinner7, R.id.quantity7);
		addWrapper(list, view, R.id.spinner8, R.id.quantity8);
		// A missing list is replaced with an empty one so that it can be cleared and refilled in
		// place.
		if (vehicleShipment.getReturnWrapperList() == null)
			vehicleShipment.setReturnWrapperList(new ArrayList<PackageWrapperEntry>());
		List<PackageWrapperEntry> retList = vehicleShipment.getReturnWrapperList();
		retList.clear();
		List<Pair<Double, String>> savedWrappers = new ArrayList<>();
        for (Pair<Double, String> pair : list) {
            // Each entry holds the wrapper name and quantity, with its other three fields null.
            retList.add(new PackageWrapperEntry(pair.second, null, null, null, pair.first.doubleValue()));
            savedWrappers.add(pair);
        }
		CommunicationServiceManager.getInstance().setVehicleShipmentReturnWrapperList(
                vehicleShipment.getShippingDate(),
                vehicleShipment.getId(),
                vehicleShipment.getName(),
                savedWrappers
		);
	}

	/**
	 * Adds a pair of quantity and name, or skips the row when nothing is selected, the name is not
	 * a known wrapper, or the quantity is empty; for example, "12" becomes 12.0.
	 */
	private void addWrapper(List<Pair<Double, String>> list, View view, int spinnerId, int quantityId) {
		Spinner spinner = view.findViewById(spinnerId);
		if (spinner.getSelectedItem() == null) return;
		String wrapper = spinner.getSelectedItem().toString();
		if (Data.getWrapperByName(wrapper) == null) return;
		final EditText etQuantity = view.findViewById(quantityId);
		if(!"".equals(etQuantity.getText().toString()))
			list.add(Pair.create(Double.parseDouble(etQuantity.getText().toString()), wrapper));
	}

	private void setWrappers(Spinner spinner) {
		Context context = getContext();
		if (context == null)
			return;
		// Each spinner gets its own adapter over the same Data.wrapperNames list; with no context
		// the spinner is left without an adapter.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Data.wrapperNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Lazily creates and starts one queue per dialog view, without a cache and using
	 * HttpURLConnection.
	 */
	private RequestQueue getVolleyQueue() {
		if (queue == null) {
			// Instantiate the cache
			Cache cache = new NoCache();
			// Set up the network to use HttpURLConnection as the HTTP client.
			Network network = new BasicNetwork(new HurlStack());

			queue = new RequestQueue(cache, network);
			// The queue must be started, or added requests are never sent.
			queue.start();
		}
		return queue;
	}
}
