/*
 * Asks for a pallet-space number in a dialog and hands a positive value to the registered
 * listener. newInstance puts the optional starting value into the arguments, onCreate reads it
 * back into palletSpace, and onCreateView prefills the text field from it and wires the buttons.
 * Save parses the text, reports it through SavedListener when one is set and closes the dialog.
 * Cancel closes without reporting.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.R;

import java.text.DecimalFormat;

public class AskPalletSpace extends DialogFragment {
    public interface SavedListener {
        void onSaved(Double palletSpace);
    }

    /**
     * Argument key. It is absent from the bundle when no starting value was given.
     */
    private static final String PALLET_SPACE = "PALLET_SPACE";

    /**
     * Shows at most two decimals and drops trailing zeros, so 3.0 prefills as "3" and 1.5 as
     * "1.5".
     */
    private final DecimalFormat numberFormatter = new DecimalFormat("#.##");

    private SavedListener savedListener;

    private Double palletSpace;
    private EditText palletSpaceET;

    public static AskPalletSpace newInstance(Double palletSpace) {
        var fragment = new AskPalletSpace();

        var args = new Bundle();
        // Leaving the key out for null lets onCreate keep palletSpace null, which later prefills
        // an empty field.
        if (palletSpace != null)
            args.putDouble(PALLET_SPACE, palletSpace);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(PALLET_SPACE))
                palletSpace = getArguments().getDouble(PALLET_SPACE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.ask_pallet_space, null);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View btnCancel = view.findViewById(R.id.btnCancel);
        View btnSave = view.findViewById(R.id.btnSave);
        palletSpaceET = view.findViewById(R.id.palletSpace);

        btnCancel.setOnClickListener(view1 -> dismiss());
        btnSave.setOnClickListener(view1 -> {
            var sPalletSpace = palletSpaceET.getText().toString();
            try {
                // Empty text, or a value of zero or below, keeps the dialog open with the
                // mandatory error. A decimal comma, as the prefilled text has in some locales,
                // counts as a point. Text that does not parse is caught below and also leaves the
                // dialog open.
                if (!"".equals(sPalletSpace)) {
                    palletSpace = Double.parseDouble(sPalletSpace.replace(',', '.'));
                    if (palletSpace > 0) {
                        if (savedListener != null)
                            savedListener.onSaved(palletSpace);
                        dismiss();
                    } else
                        palletSpaceET.setError(getString(R.string.mandatory));
                } else
                    palletSpaceET.setError(getString(R.string.mandatory));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Runs after the listeners are wired. The text is empty when no starting value was passed.
        palletSpaceET.setText(palletSpace != null ? numberFormatter.format(palletSpace) : "");

        return view;
    }


    /**
     * The listener is a plain field, not part of the arguments, so a fragment instance the system
     * recreates starts with it null.
     */
    public void setSavedListener(SavedListener listener) {
        savedListener = listener;
    }
}
