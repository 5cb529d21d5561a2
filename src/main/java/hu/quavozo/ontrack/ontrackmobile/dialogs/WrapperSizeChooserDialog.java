/*
 * Lets the user pick a size for one named wrapper and enter quantity, height and weight, then
 * reports them through a DismissListener. The arguments give the wrapper name, two flags and an
 * optional cbm. The size buttons are built from the wrapper's sizes in natural order, with the
 * default size in bold. A size button or Save runs saveAndClose, which checks the inputs; only
 * when every check passes does close mark the result as saved and dismiss. onResume and onDismiss
 * keep at most one tracked instance in Common.wrapperSizeChooserDialog, and the listener is called
 * on every dismiss along with the saved flag.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.NaturalOrderComparator;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;
import hu.quavozo.ontrack.ontrackmobile.models.WrapperSize;
import hu.quavozo.ontrack.ontrackmobile.utils.InputFilterMinMax;

import java.util.Collections;
import java.util.List;

public class WrapperSizeChooserDialog extends DialogFragment {

	private static final String EXTRA_WRAPPER_NAME = "wrapper_name";
	private static final String EXTRA_MANDATORY_HEIGHT = "EXTRA_MANDATORY_HEIGHT";
	private static final String EXTRA_CBM = "EXTRA_CBM";
	private static final String EXTRA_ACCOUNTING_BY_WEIGHT = "EXTRA_ACCOUNTING_BY_WEIGHT";
	/**
	 * sizeName starts empty and is only overwritten by a button press or an accepted custom size,
	 * so within one dialog it keeps a value set by an earlier attempt.
	 */
	private String wrapperName, sizeName = "";
	private int quantity;
	/**
	 * Null when the height field is empty.
	 */
	private Integer height;
	private Double weight, cbm;
	/**
	 * Stays false unless close runs, so a cancel or a self-dismiss reports the dialog as not
	 * saved.
	 */
	private boolean saveByUser = false, accountingByWeight;
	private boolean mandatoryHeightIfVolumeIsMissing;
	private EditText etQuantity, etHeight, etWeight, etCustomSize;
	private ViewGroup wrapperSizeButtonsContainer;
	private DismissListener dismissListener;

	public static WrapperSizeChooserDialog newInstance(String wrapperName, boolean mandatoryHeight, boolean accountingByWeight, Double cbm) {
		WrapperSizeChooserDialog frag = new WrapperSizeChooserDialog();
		Bundle args = new Bundle();
		args.putString(EXTRA_WRAPPER_NAME, wrapperName);
		args.putBoolean(EXTRA_MANDATORY_HEIGHT, mandatoryHeight);
		args.putBoolean(EXTRA_ACCOUNTING_BY_WEIGHT, accountingByWeight);
		// The key is only stored for a non-null cbm, and initArgs checks for the key, so a null
		// cbm comes back as null rather than 0.
		if (cbm != null)
			args.putDouble(EXTRA_CBM, cbm);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		View view = View.inflate(getActivity(), R.layout.wrapper_size_chooser, null);

		initDialog();
		// The arguments must be read before init, because initWrapperSizeList looks the wrapper up
		// by wrapperName.
		initArgs();
		init(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only one instance is tracked in Common.wrapperSizeChooserDialog; a second one that
		// reaches onResume closes itself. The tracked one resumes as it is.
		if (Common.wrapperSizeChooserDialog != null && Common.wrapperSizeChooserDialog != this){
			Log.w("WrapperSize", "WrapperSizeChooserDialog is already open.");
			// This duplicate closes itself, and its onDismiss still calls its listener with saved
			// false.
			dismiss();
		} else {
			Common.wrapperSizeChooserDialog = this;
		}
	}


	public void setOnDismissListener(DismissListener listener){
		dismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A second instance that closed itself leaves the open one tracked.
		if (Common.wrapperSizeChooserDialog == this)
			Common.wrapperSizeChooserDialog = null;
		if (dismissListener != null)
			dismissListener.onDismiss(saveByUser, quantity, sizeName, height, weight, 0, null);
	}

	private void initDialog() {
		// Do not show title
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	private void initArgs() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			wrapperName = bundle.getString(EXTRA_WRAPPER_NAME);
			mandatoryHeightIfVolumeIsMissing = bundle.getBoolean(EXTRA_MANDATORY_HEIGHT);
			accountingByWeight = bundle.getBoolean(EXTRA_ACCOUNTING_BY_WEIGHT);
			if (bundle.containsKey(EXTRA_CBM))
				cbm = bundle.getDouble(EXTRA_CBM);
		}
	}

	private void init(final View view) {

		saveByUser = false;

		setStyle(DialogFragment.STYLE_NORMAL, 0);
		setCancelable(true);

		// Save passes no size, so the size comes from the custom size field.
		view.findViewById(R.id.btnSave).setOnClickListener(v -> saveAndClose(null));

		initWrapperSizeList(view);
	}

	private void saveAndClose(String size) {
		// Do validation
		String quantityString = etQuantity.getText().toString();
		String heightString = etHeight.getText().toString();
		height = heightString.trim().equals("") ? null : Integer.valueOf(heightString);
		String customSize = etCustomSize.getText().toString().trim();
		if (size == null) {
			if (!customSize.equals("")) {
				// A custom size is taken only when it contains *, x or X, as in 120x80; otherwise
				// sizeName keeps its earlier value.
				if (customSize.contains("*") || customSize.contains("x") || customSize.contains("X")) {
					sizeName = customSize;
				}
			}
		} else {
			sizeName = size;
		}
		// With mandatory CBM, quantity, height and size are required
		if (Data.getAccountSettings().isMandatoryCbm()) {
			// When CBM is mandatory, an empty quantity counts as 0 and fails; each setError and
			// return keeps the dialog open.
			quantity = quantityString.trim().equals("") ? 0 : Integer.parseInt(quantityString);
			if (quantity <= 0) {
				etQuantity.setError(getString(R.string.mandatory));
				return;
			}
			if (height == null || height <= 0) {
				etHeight.setError(getString(R.string.mandatory));
				return;
			}
			if (sizeName.equals("")) {
				etCustomSize.setError(getString(R.string.mandatory));
				return;
			}

		} else {
			// When CBM is not mandatory, an empty quantity means 1.
			quantity = quantityString.trim().equals("") ? 1 : Integer.parseInt(quantityString);
		}

		// Validate height
		if ((cbm == null || cbm == 0) && mandatoryHeightIfVolumeIsMissing && accountingByWeight) {
			if (height == null || height <= 0) {
				etHeight.setError(getString(R.string.mandatory));
				return;
			}
		}

		String weightString = etWeight.getText().toString();
		// An empty weight is reported as null.
		weight = weightString.trim().equals("") ? null : Double.valueOf(weightString);

		close();
	}

	private void initWrapperSizeList(final View view) {
		etQuantity = view.findViewById(R.id.etQuantity);
		etHeight = view.findViewById(R.id.etHeight);
		// Height must be between 1 and 9999.
		etHeight.setFilters(new InputFilter[]{new InputFilterMinMax(1, 9999)});
		etWeight = view.findViewById(R.id.etWeight);
		wrapperSizeButtonsContainer = view.findViewById(R.id.wrapperSizeButtonsContainer);
		etCustomSize = view.findViewById(R.id.etCustomSize);

		Wrapper wrapper = Data.getWrapperByName(wrapperName);
		if (wrapper != null) {
			if (!wrapper.getSizes().isEmpty()) {
				String defaultWrapperSize = wrapper.getDefaultSize();

				List<WrapperSize> sizes = wrapper.getSizes();
				// Sorts the wrapper's own size list in place.
				Collections.sort(sizes, new NaturalOrderComparator());
				for (WrapperSize wrapperSize : sizes) {
					boolean isDefault = wrapperSize.getName().equals(defaultWrapperSize);

					addWrapperSizeRow(wrapperSize, isDefault);
				}
			}
		}
	}

	private void addWrapperSizeRow(final WrapperSize wrapperSize, boolean isDefault) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		wrapperSizeButtonsContainer.addView(layout, layoutParams);

		Button button = new Button(getContext());
		button.setText(wrapperSize.getName());
		if (isDefault) {
			button.setTypeface(button.getTypeface(), Typeface.BOLD);
		}
		// The button's text is the size name, and it is passed on as the chosen size.
		button.setOnClickListener(v -> saveAndClose(button.getText().toString()));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		layout.addView(button, params);
	}

	private void close() {
		// The flag is set before dismiss so that onDismiss reports the dialog as saved.
		saveByUser = true;
		dismiss();
	}

	public interface DismissListener{
		void onDismiss(boolean saved, int quantity,  String sizeName, Integer height, Double weight, double cbm, String trackingId);
	}
}
