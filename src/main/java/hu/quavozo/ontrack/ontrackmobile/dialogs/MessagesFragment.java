/*
 * Shows a vehicle shipment's stored messages together with messages fetched from the server for
 * the logged-in user. newInstance records a position in Data.vehicleShipments, and onCreateView
 * resolves it once; every onResume then reloads that shipment by id and redraws. showMessages
 * fills the stored list at once, then starts a background request whose text lands in the second
 * view when it finishes.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Message;
import hu.quavozo.ontrack.ontrackmobile.models.OldMessage;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MessagesFragment extends DialogFragment {
    private static final String VEHICLE_SHIPMENT_INDEX = "vehicle_shipment_index";
    private TextView messages;
    private TextView newMessages;
    private VehicleShipment vehicleShipment;

    public MessagesFragment() {
    }

    public static MessagesFragment newInstance(int vehicleShipmentIndex) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt(VEHICLE_SHIPMENT_INDEX, vehicleShipmentIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_messages, null);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initArgs();
        init(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The index is only used at creation; after that the shipment is looked up again by id, so
        // changes made in Data while the dialog was hidden show up.
        if (vehicleShipment != null) {
            vehicleShipment = Data.getVehicleShipmentById(vehicleShipment.getId());
        }
        showMessages();
    }

    private void initArgs() {
        Bundle args = getArguments();
        if (args != null) {
            int vehicleShipmentIndex = args.getInt(VEHICLE_SHIPMENT_INDEX, -1);
            // An index of -1 (the default) or one past the end of the list leaves vehicleShipment
            // null, and the stored-messages view then stays empty.
            if (vehicleShipmentIndex >= 0 && vehicleShipmentIndex < Data.vehicleShipments.size()) {
                vehicleShipment = Data.vehicleShipments.get(vehicleShipmentIndex);
            }
        }
    }

    private void init(View view) {
    	messages = view.findViewById(R.id.messages);
        newMessages = view.findViewById(R.id.newMessages);
    }

    private void showMessages() {
        String text = "";
        if(this.vehicleShipment != null) {
            List<OldMessage> messages = this.vehicleShipment.getMessages();
            if (messages.isEmpty()) {
                text = getString(R.string.messageNotFound);
            } else {
                // Walks from the last element to the first, so the list's last message is printed
                // on top; each message ends with a newline.
                for(int i = messages.size() -1 ; i >= 0 ; --i) {
                    text += messages.get(i).getMessage() + "\n";
                }
            }
        }
        messages.setText(text);
        messages.setVisibility(View.VISIBLE);

        newMessages.setText("");

        Log.d("MESSAGES", "Getting messages...");
        // The answer is shown when it arrives, without holding up the screen; until then newMessages
        // keeps the empty text set above.
        new GetMessagesAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                // null means the request failed and shows the error text; an empty string means
                // there were no messages or no session cookie, and shows the not-found text.
                newMessages.setText(result == null ? newMessages.getContext().getString(R.string.error)
                        : "".equals(result) ? newMessages.getContext().getString(R.string.userMessageNotFound) : result);
            }
        }.execute();
    }

    /**
     * Runs the request off the main thread; onPostExecute in the anonymous subclass receives the
     * returned text on the main thread.
     */
    private static class GetMessagesAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... messages) {
            try {
                StringBuilder sb = new StringBuilder();
                String serverAddress = SPUtils.getServerAddress();
                String cookie = CommunicationServiceManager.getInstance().getCookie();
                // Without a session cookie no request is made, and the empty builder is returned.
                if (cookie != null && !"".equals(cookie)) {
                    // The URL ends in the logged-in user's id from Data.loginData followed by a
                    // slash, and the cookie is sent as the Cookie header.
                    URL url = new URL(serverAddress + "/api/messages/" + Data.loginData.getUser().getId() + "/");
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setRequestProperty("Cookie", cookie);
                    try (BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                        Gson gson = new Gson();
                        Message[] ms = gson.fromJson(rd, Message[].class);
                        // Sorted by sentAt in descending order, so the newest message comes first;
                        // each output line is the date and time, a colon and the text.
                        Arrays.sort(ms, (o1, o2) -> o2.getSentAt().compareTo(o1.getSentAt()));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd. HH:mm", Locale.getDefault());
                        for (Message m : ms) {
                            sb.append(sdf.format(m.getSentAt()))
                                    .append(": ")
                                    .append(m.getMessage())
                                    .append("\n");
                        }
                    }
                }
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
