/*
 * Shows one row per run in the shared static Data.vehicleShipments list. Each row holds an ADR
 * icon with an optional password-protected confirmation, a name line of run name, plates and
 * driver, outgoing and returned wrapper totals, start and departure times, a note, and either a
 * start-run button or a not-final marker. getView reads Data and the account settings on every
 * bind. getWrapperStrings builds the wrapper lines. doStartRun sends the start request and sets
 * the run's start-requested flag, which hides the button on the next bind.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Cargo;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.IntHolder;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleShipmentAdapter extends BaseAdapter {

	private final Context context;

	public VehicleShipmentAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list gives no rows rather than an exception.
		return Data.vehicleShipments == null ? 0 : Data.vehicleShipments.size();
	}

	@Override
	public Object getItem(int i) {
		return Data.vehicleShipments.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}


	/**
	 * Kept in the row view's tag so a reused row skips the findViewById calls.
	 */
	static class Holder {
		ImageView adrIcon;
		Button adrConfirmationButton;
		TextView name;
		TextView wrappers;
		TextView returnWrappers;
		TextView startingWork;
		TextView departure;
		TextView note;
		Button startRunButton;
		TextView notFinal;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.list_item_vehicle, null);

			holder.adrIcon = convertView.findViewById(R.id.isAdrVehicle);
			holder.name = convertView.findViewById(R.id.plateNumber);
			holder.wrappers = convertView.findViewById(R.id.wrappers);
			holder.returnWrappers = convertView.findViewById(R.id.returnWrappers);
			holder.startingWork = convertView.findViewById(R.id.startingWork);
			holder.departure = convertView.findViewById(R.id.departure);
			holder.note = convertView.findViewById(R.id.note);
			holder.startRunButton = convertView.findViewById(R.id.startRun);
			holder.adrConfirmationButton = convertView.findViewById(R.id.adrConfirmationButton);
			holder.notFinal = convertView.findViewById(R.id.notFinal);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final VehicleShipment vehicleShipment = (VehicleShipment) getItem(position);

		// Any positive ADR score shows the icon tinted by Utils.getColorByAdr. The confirmation
		// button also needs a score above 999, an unconfirmed run, and account settings that
		// enable it.
		int adr = vehicleShipment.getNumericAdrScore();
		if (adr > 0) {
			holder.adrIcon.setVisibility(View.VISIBLE);
			final int color = Utils.getColorByAdr(adr);
			holder.adrIcon.setColorFilter(color);

			if (adr > 999 && !vehicleShipment.isAdrConfirmed() &&
				Data.getAccountSettings() != null && Data.getAccountSettings().isShowAdrConfirmation()) {
				holder.adrConfirmationButton.setVisibility(View.VISIBLE);

				// convertView is reassigned above, so a lambda cannot capture it, and this copy is
				// used instead. The dialog is built on the root view's context.
				View rowView = convertView;
				holder.adrConfirmationButton.setOnClickListener(view -> {
					View dialogView = View.inflate(context, R.layout.dialog_password_prompt, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(rowView.getRootView().getContext());
					builder.setView(dialogView);
					// The dialog cannot be dismissed by back or an outside touch. OK sends the
					// typed password with the chosen date, run id and name, and Cancel only closes
					// it.
					builder.setCancelable(false)
							.setPositiveButton("OK", (dialog, id) -> {
								final String password = ((EditText) dialogView.findViewById(R.id.editTextDialogUserInput)).getText().toString();
								CommunicationServiceManager.getInstance().setIsAdrConfirmed(Data.getChosenVehicleShipmentDate(),
										vehicleShipment.getId(), vehicleShipment.getName(), true, password);
							})
							.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
					AlertDialog alert = builder.create();
					alert.show();
				});
			} else {
				holder.adrConfirmationButton.setVisibility(View.GONE);
			}
		} else {
			holder.adrIcon.setVisibility(View.GONE);
			holder.adrConfirmationButton.setVisibility(View.GONE);
		}

		// Null or empty parts are skipped, and the driver is added only when the account may view
		// all runs, e.g. "Run 1, ABC-123, XYZ-987".
		final List<String> namesList = new ArrayList<String>();
		namesList.add(vehicleShipment.getName());
		if (vehicleShipment.getVehicle() != null && hasText(vehicleShipment.getVehicle().getPlateNumber())) {
			namesList.add(vehicleShipment.getVehicle().getPlateNumber());
		}
		if (vehicleShipment.getTrailer() != null && hasText(vehicleShipment.getTrailer().getPlateNumber())) {
			namesList.add(vehicleShipment.getTrailer().getPlateNumber());
		}
		if (Data.getAccountSettings() != null && Data.getAccountSettings().isCanViewAllVehicleShipments() &&
			hasText(vehicleShipment.getDriverName())) {
			namesList.add(vehicleShipment.getDriverName());
		}

		holder.name.setText(TextUtils.join(", ", namesList));

		// Only the returned call gets the holder, so the sum counts returned wrappers alone, and
		// the outgoing call passes null.
		final IntHolder sum = new IntHolder();
		final List<String> wrapperStrings = getWrapperStrings(vehicleShipment, false, null);
		final List<String> returnWrapperStrings = getWrapperStrings(vehicleShipment, true, sum);

		if (wrapperStrings.isEmpty()) {
			holder.wrappers.setVisibility(View.GONE);
		} else {
			final String outgoing = context.getString(R.string.outgoing);
			SpannableString ss = new SpannableString(outgoing + "\n" + TextUtils.join("\n", wrapperStrings));
			// Only the heading text is bold, not the wrapper lines after it.
			ss.setSpan(new StyleSpan(Typeface.BOLD), 0, outgoing.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.wrappers.setText(ss);
			holder.wrappers.setVisibility(View.VISIBLE);
		}
		if (returnWrapperStrings.isEmpty()) {
			holder.returnWrappers.setVisibility(View.GONE);
		} else {
			final String returned = context.getString(R.string.returned2);
			// E.g. returned lines " BOX: 2" and " EUR: 3" end with the sum label followed by ":
			// 5".
			SpannableString ss = new SpannableString(returned
					+ "\n" + TextUtils.join("\n", returnWrapperStrings)
					+ "\n" + context.getString(R.string.sum) + ": " + sum.value);
			ss.setSpan(new StyleSpan(Typeface.BOLD), 0, returned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.returnWrappers.setText(ss);

			holder.returnWrappers.setVisibility(View.VISIBLE);
		}

		// Times are shown as hour:minute in the device's default time zone.
		final SimpleDateFormat hourMinutesDateFormat = new SimpleDateFormat("HH:mm");
		if (vehicleShipment.getStartingWork() != null) {
			holder.startingWork.setText(context.getString(R.string.startingWork, hourMinutesDateFormat.format(vehicleShipment.getStartingWork())));
			holder.startingWork.setVisibility(View.VISIBLE);
		} else {
			holder.startingWork.setVisibility(View.GONE);
		}
		if (vehicleShipment.getDeparture() != null) {
			holder.departure.setText(context.getString(R.string.departure, hourMinutesDateFormat.format(vehicleShipment.getDeparture())));
			holder.departure.setVisibility(View.VISIBLE);
		} else {
			holder.departure.setVisibility(View.GONE);
		}
		// A null or empty note hides the view, and its text is set only when it is shown.
		boolean hasNote = (vehicleShipment.getNote() != null) && (!"".equals(vehicleShipment.getNote()));
		if (hasNote) {
			holder.note.setText(vehicleShipment.getNote());
		}
		holder.note.setVisibility(hasNote ? View.VISIBLE : View.GONE);

		// The button appears only when the settings allow starting from mobile and the run has not
		// been EKAER-sent, is not a depot run and has no start already requested.
		if (Data.getAccountSettings() != null && Data.getAccountSettings().getPublicSettings().isStartRunFromMobile() &&
			!vehicleShipment.isEkaerSent() && !vehicleShipment.isDepot() && !vehicleShipment.isStartRequested()) {
			holder.startRunButton.setVisibility(View.VISIBLE);
			// A used row may still show an earlier run's start in progress.
			holder.startRunButton.setText(R.string.startRun);
			holder.startRunButton.setEnabled(true);
			View rowView = convertView;

			holder.startRunButton.setOnClickListener(view -> {
				// With the warning setting on and no polyline, Yes starts the run and No does
				// nothing. Otherwise the run starts at once.
				if (Data.getAccountSettings().getPublicSettings().isWarnWhenANonOrganizedRunStarted()
					&& !vehicleShipment.hasPolyline()) {
					DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								doStartRun(holder, vehicleShipment);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(rowView.getRootView().getContext());
					builder.setMessage(context.getString(R.string.warnWhenANonOrganizedRunStartedTooltip))
							.setPositiveButton(context.getText(R.string.yes), dialogClickListener)
							.setNegativeButton(context.getText(R.string.no), dialogClickListener)
							.show();
				} else {
					doStartRun(holder, vehicleShipment);
				}
			});
			// The not-final marker and the start button are never shown together.
			holder.notFinal.setVisibility(View.GONE);
		} else {
			holder.startRunButton.setVisibility(View.GONE);
			// A depot with an id hides the marker. Otherwise the marker shows until EKAER is sent.
			if (vehicleShipment.getDepot() != null && vehicleShipment.getDepot().getId() != null) {
				holder.notFinal.setVisibility(View.GONE);
			} else {
				holder.notFinal.setVisibility(!vehicleShipment.isEkaerSent() ? View.VISIBLE : View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * The button changes to in-progress and is disabled at once. Setting the flag keeps later
	 * binds from showing it again, through the condition in getView.
	 */
	private void doStartRun(Holder holder, VehicleShipment vehicleShipment) {
		CommunicationServiceManager.getInstance().startRun(vehicleShipment);
		holder.startRunButton.setText(context.getText(R.string.inProgress));
		holder.startRunButton.setEnabled(false);
		vehicleShipment.setStartRequested(true);
	}

	/**
	 * Only TO_CUSTOMER and TO_SENDER tasks count, with TO_SENDER reading the returned cargo. A
	 * shipment whose chosen cargo is null is skipped even when return wrappers are asked for,
	 * which come from the shipment rather than the cargo.
	 */
	private List<String> getWrapperStrings(VehicleShipment vehicleShipment, boolean isReturnWrapper, IntHolder sum) {
		final Map<String, Integer> wrapperMap = new HashMap<>();
		for (Shipment s : vehicleShipment.getShipments()) {
			final String type = s.getExternalShipmentTask().getType();
			if (!type.equals("TO_CUSTOMER") && !type.equals("TO_SENDER")) {
				continue;
			}
			final Cargo cargo;
			if (type.equals("TO_SENDER")) {
				cargo = s.getReturnedCargo();
			} else {
				cargo = s.getCargo();
			}
			if (cargo == null) {
				continue;
			}
			for (PackageWrapperEntry entry : isReturnWrapper ? s.getReturnWrapperList() : cargo.getWrapperList()) {
				final Wrapper w = Data.getWrapperByName(entry.getType());
				if(w == null || !w.isToBeAccounted()) {
					continue;
				}
				Integer wrapperCount = wrapperMap.get(entry.getType());
				if (wrapperCount == null) {
					wrapperCount = 0;
				}
				final int rounded = (int) Math.round(entry.getQuantity());
				// The sum collects the rounded quantity of every accounted entry across all types.
				if(sum != null) {
					sum.value += rounded;
				}
				wrapperMap.put(entry.getType(), wrapperCount + rounded);
			}
		}

		// Only positive totals become lines, each with a leading space. Sorting the strings orders
		// them by type name, e.g. {EUR=4, BOX=0} gives [" EUR: 4"].
		List<String> wrapperStringList = new ArrayList<String>(wrapperMap.size());
		for (Map.Entry<String, Integer> entry : wrapperMap.entrySet()) {
			if (entry.getValue() > 0) {
				wrapperStringList.add(String.format(" %s: %s", entry.getKey(), entry.getValue()));
			}
		}
		Collections.sort(wrapperStringList);
		return wrapperStringList;
	}

	/**
	 * True for any non-null, non-empty string, including whitespace only.
	 */
	boolean hasText(String s) {
		return s != null && !"".equals(s);
	}

}
