/*
 * Lets the user edit one text value handed in at creation and reports the new text to a registered
 * listener when Save is pressed with a changed value. newInstance puts the starting value into the
 * fragment arguments, and onCreateView reads it back, wires Cancel and Save, and fills the field.
 * setEkaerChangeListener has to be called before Save is pressed, or the change is dropped.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.R;

public class EkaerChangerDialog extends DialogFragment {
    private static final String EXTRA_EKAER = "ekaer";

    public interface EkaerChangeListener {
         void onEkaerChanged(String ekaer);
    }

    private EditText eEkaer;
    private EkaerChangeListener ekaerChangeListener;

    private String ekaer;

    public static EkaerChangerDialog newInstance(String ekaer) {
        EkaerChangerDialog frag = new EkaerChangerDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_EKAER, ekaer);
        frag.setArguments(args);
        return frag;
    }

    public EkaerChangerDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_ekaer_changer, null);
        initDialog();
        // initArgs must run before init, because init fills the text field from the value initArgs
        // loads.
        initArgs();
        init(view);

        return view;
    }

    private void initDialog() {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void initArgs() {
        Bundle args = getArguments();
        if(args != null) {
            ekaer = args.getString(EXTRA_EKAER, null);
        }
    }

    private void init(View view) {
        View btnCancel = view.findViewById(R.id.btnCancel);
        View btnSave = view.findViewById(R.id.btnSave);

        this.eEkaer = view.findViewById(R.id.eEkaer);


        btnCancel.setOnClickListener(v -> dismiss());

        btnSave.setOnClickListener(v -> {
            String ekaer = eEkaer.getText().toString();
            // The new text is compared with the starting value, so a null start always counts as a
            // change: opening with null and saving the empty field still reports "".
            if(!ekaer.equals(this.ekaer)) {
                if (ekaerChangeListener != null) {
                    ekaerChangeListener.onEkaerChanged(ekaer);
                }
            }
            dismiss();
        });

        this.eEkaer.setText(ekaer != null && !ekaer.equals("null")? ekaer : "");
    }

    public void setEkaerChangeListener(EkaerChangeListener listener) {
        this.ekaerChangeListener = listener;
    }
}
