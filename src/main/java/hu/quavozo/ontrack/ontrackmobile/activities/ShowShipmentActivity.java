/*
 * Shows one shipment and drives the change of its task's status. The intent selects the shipment
 * in one of two ways: an index pair into Data.vehicleShipments for a shipment on a run, or an id
 * for goods being received. refresh re-reads the shipment from Data on every call, and it runs
 * again whenever the service reports refreshed runs or a finished sync. A chosen status collects
 * its data step by step through fields shared across callbacks: recipient and wrappers, then
 * scanned serials, then a signature from GetSignatureActivity. The status is sent only at the end;
 * a status that is not an end state is sent at once.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.database.ImageCache;
import hu.quavozo.ontrack.ontrackmobile.dialogs.AnotherRunDialog;
import hu.quavozo.ontrack.ontrackmobile.dialogs.BarcodeDialog;
import hu.quavozo.ontrack.ontrackmobile.dialogs.CreateReturnShipmentDialog;
import hu.quavozo.ontrack.ontrackmobile.dialogs.EkaerChangerDialog;
import hu.quavozo.ontrack.ontrackmobile.dialogs.RecipientAndWrappersDialog;
import hu.quavozo.ontrack.ontrackmobile.dialogs.ShipmentStatusChangeFragment;
import hu.quavozo.ontrack.ontrackmobile.filemanagement.FileManager;
import hu.quavozo.ontrack.ontrackmobile.models.CargoItem;
import hu.quavozo.ontrack.ontrackmobile.models.Cargo;
import hu.quavozo.ontrack.ontrackmobile.models.Customer;
import hu.quavozo.ontrack.ontrackmobile.models.Image;
import hu.quavozo.ontrack.ontrackmobile.models.STStatus;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.ShipmentTask;
import hu.quavozo.ontrack.ontrackmobile.models.Status;
import hu.quavozo.ontrack.ontrackmobile.models.VehicleShipment;
import hu.quavozo.ontrack.ontrackmobile.services.CommunicationService;
import hu.quavozo.ontrack.ontrackmobile.services.ImageSendService;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One shipment of a run, or of the goods being received: what it carries and where, and the
 * status change of its task with what the status needs (recipient and wrappers, serials,
 * signature and payment). A status change goes to the server; the screen refreshes when the
 * refreshed runs come back.
 */
public class ShowShipmentActivity extends FragmentActivity implements CommunicationService.ActionListener {
    /**
     * Run mode is chosen by these two indexes. When EXTRA_SHIPMENT_ID is present, it takes
     * precedence and selects goods-receipt mode.
     */
    public static final String EXTRA_VEHICLE_SHIPMENT_INDEX = "EXTRA_VEHICLE_SHIPMENT_INDEX";
    public static final String EXTRA_SHIPMENT_INDEX = "EXTRA_SHIPMENT_INDEX";
    public static final String EXTRA_SHIPMENT_ID = "EXTRA_SHIPMENT_ID";
    /**
     * Request code that onActivityResult matches before it sends the status.
     */
    private static final int REQUEST_SIGNATURE = 3001;
    /**
     * A single fixed name, so each signature overwrites the one before. The same name is also used
     * as the uploaded image's file name.
     */
    private static final String SIGNATURE_FILE = "signature.jpg";

    private int vehicleShipmentIndex;
    private int shipmentIndex;
    /**
     * Replaced on each refresh, so callbacks act on the latest object held in Data.
     */
    private Shipment shipment;
    private TextView info;

    // The status change being put together, step by step.
    private Status status;
    /**
     * True when barcode scanning was skipped; it is sent together with the status.
     */
    private boolean skipped;
    private List<String> serialIds = new ArrayList<>();
    private List<String> returnedSerialIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_shipment);
        // A missing extra gives -1, which findShipment treats as out of range.
        vehicleShipmentIndex = getIntent().getIntExtra(EXTRA_VEHICLE_SHIPMENT_INDEX, -1);
        shipmentIndex = getIntent().getIntExtra(EXTRA_SHIPMENT_INDEX, -1);
        info = findViewById(R.id.shipmentInfo);

        // getNextStatus may return null; onStatusChosen ignores a null status.
        findViewById(R.id.nextStatus).setOnClickListener(v -> onStatusChosen(Common.getNextStatus(shipment)));
        findViewById(R.id.errorStatus).setOnClickListener(v -> chooseStatus(true));
        findViewById(R.id.otherStatus).setOnClickListener(v -> chooseStatus(false));
        findViewById(R.id.returnShipment).setOnClickListener(v -> showReturnShipment());
        findViewById(R.id.ekaer).setOnClickListener(v -> showEkaerChanger());
        findViewById(R.id.anotherRun).setOnClickListener(v ->
                AnotherRunDialog.newInstance(shipment.getId(), shipment.getExternalShipmentTask().getId())
                        .show(getSupportFragmentManager(), "anotherRun"));
        // Fills the screen once at creation. The listeners that trigger later refreshes are added
        // only in onResume.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in front. onPause removes both, so refreshes that
        // happen while paused are not delivered here.
        CommunicationService.addListener(CommunicationService.ACTION_VEHICLE_SHIPMENT_REFRESHED, this);
        CommunicationService.addListener(CommunicationService.ACTION_SYNC_COMPLETE, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommunicationService.removeListener(CommunicationService.ACTION_VEHICLE_SHIPMENT_REFRESHED, this);
        CommunicationService.removeListener(CommunicationService.ACTION_SYNC_COMPLETE, this);
    }

    @Override
    public void onAction(String action, Bundle data) {
        // The callback may arrive off the main thread, hence runOnUiThread. Both the action and
        // its data are ignored; either event triggers a full refresh.
        runOnUiThread(this::refresh);
    }

    /**
     * Without an id, looks up the run by index and returns null when the index is out of range
     * (for example, index 2 with two runs loaded). With an id, it first checks the map of local
     * shipments for goods, then scans shipmentsForGoods. It returns null if neither holds the id.
     */
    private Shipment findShipment() {
        String id = getIntent().getStringExtra(EXTRA_SHIPMENT_ID);
        if (id == null) {
            VehicleShipment vs = vehicleShipmentIndex >= 0 && vehicleShipmentIndex < Data.vehicleShipments.size()
                    ? Data.vehicleShipments.get(vehicleShipmentIndex) : null;
            return vs == null ? null : vs.getShipment(shipmentIndex);
        }
        Shipment local = Data.localShipmentsForGoods.get(id);
        if (local != null) {
            return local;
        }
        for (Shipment s : Data.shipmentsForGoods) {
            if (id.equals(s.getId())) {
                return s;
            }
        }
        return null;
    }

    private void refresh() {
        shipment = findShipment();
        // With no shipment, only a not-found text is shown; the buttons keep their earlier state.
        if (shipment == null) {
            info.setText(R.string.dataNotFound);
            return;
        }
        // No shipment id in the intent means the shipment belongs to a run.
        boolean onRun = getIntent().getStringExtra(EXTRA_SHIPMENT_ID) == null;
        ShipmentTask task = shipment.getExternalShipmentTask();
        Customer client = shipment.getClient();
        Customer sender = shipment.getSender();
        Cargo cargo = shipment.getCargo();
        StringBuilder text = new StringBuilder();
        text.append(shipment.getWaybill()).append('\n');
        // Each part of the text is added only when it exists, one line per value.
        if (client != null) text.append(client.getName()).append('\n').append(client.getAddressString()).append('\n');
        if (sender != null) text.append(sender.getName()).append('\n');
        text.append(shipment.getSpeditorName()).append('\n');
        if (cargo != null) {
            text.append(getString(R.string.cargo)).append(": ").append(Cargo.enumerate(cargo.getWrapperList(), false))
                    .append(", ").append(getString(R.string.kgValue, Math.round(cargo.getKg()))).append('\n');
        }
        // The COD line appears only for a positive amount.
        if (shipment.getCODAndPrice() > 0) {
            text.append(getString(R.string.codWithoutSignature, shipment.getCODAndPrice())).append('\n');
        }
        if (task != null) {
            if (task.getCustomerTimeWindow() != null) {
                text.append(getString(R.string.customerTimeWindow)).append(": ").append(task.getCustomerTimeWindow()).append('\n');
            }
            if (task.getSenderTimeWindow() != null) {
                text.append(getString(R.string.senderTimeWindow)).append(": ").append(task.getSenderTimeWindow()).append('\n');
            }
            if (task.getNotes() != null) text.append(task.getNotes()).append('\n');
        }
        if (shipment.getEkaer() != null) text.append(getString(R.string.ekaer)).append(": ").append(shipment.getEkaer()).append('\n');
        // The last status's code is mapped to a Status from Data to show its name. An unknown code
        // shows nothing.
        Status last = shipment.getLastStatus() == null ? null : Data.getStatusByCode(shipment.getLastStatus().getCode());
        if (last != null) text.append(last.getName());
        // trim drops the final newline and any empty tail.
        info.setText(text.toString().trim());

        // Status changes and the run's dialogs belong to a shipment on a run.
        int runButtons = onRun && task != null ? View.VISIBLE : View.GONE;
        // All six buttons share one visibility.
        for (int id : new int[]{R.id.nextStatus, R.id.errorStatus, R.id.otherStatus, R.id.returnShipment, R.id.ekaer, R.id.anotherRun}) {
            findViewById(id).setVisibility(runButtons);
        }
        Status next = Common.getNextStatus(shipment);
        ((Button) findViewById(R.id.nextStatus)).setText(next == null ? "" : next.getName());
        // The button is disabled when no next status exists or when the last status is already an
        // end state. Its text is empty when there is no next status.
        findViewById(R.id.nextStatus).setEnabled(next != null && !STStatus.isEndState(shipment.getLastStatus()));
    }

    private void chooseStatus(boolean errors) {
        // The picked list item is cast to Status, and the dialog is dismissed before the status
        // flow starts.
        ShipmentStatusChangeFragment fragment = ShipmentStatusChangeFragment.newInstance(shipmentIndex, errors);
        fragment.setOnItemClickListener((parent, view, position, id) -> {
            fragment.dismiss();
            onStatusChosen((Status) parent.getItemAtPosition(position));
        });
        fragment.show(getSupportFragmentManager(), "status");
    }

    /**
     * A step on the way (st000, st001) goes out at once. An end state first asks for the
     * recipient and wrappers, then the serials of the task's cargo, then the signature.
     */
    private void onStatusChosen(Status chosen) {
        if (chosen == null) {
            return;
        }
        // Clears the skip flag and the serial lists, so data from an earlier, abandoned attempt is
        // not sent with this status.
        status = chosen;
        skipped = false;
        serialIds = new ArrayList<>();
        returnedSerialIds = new ArrayList<>();
        // Only the chosen code matters for the end-state test; the STStatus gets the current time
        // just to exist.
        if (!STStatus.isEndState(new STStatus(chosen.getCode(), new Date()))) {
            sendStatus(null);
            return;
        }
        // The last argument is true when the cargo has accounted wrappers.
        RecipientAndWrappersDialog dialog = RecipientAndWrappersDialog.newInstance(chosen.isError(),
                shipment.getExternalShipmentTask(), chosen.getCode(), shipment.getPotentialRecipients(),
                false, false, !Utils.getAccountedWrappers(shipment.getCargo().getWrapperList()).isEmpty());
        dialog.setOnFinished((isReturned, taskData, wrapperData) -> {
            // Both updates use the date of the chosen run.
            Date date = Data.getChosenVehicleShipmentDate();
            // Each part is sent only if the dialog returned it. The serials step follows either
            // way.
            if (taskData != null) {
                CommunicationServiceManager.getInstance().setDepotNoteAndRecipient(date, taskData.getShipmentTaskId(),
                        taskData.getDepotNote(), taskData.getSenderPersonForAB(), taskData.getRecipient());
            }
            if (wrapperData != null) {
                CommunicationServiceManager.getInstance().setWrappers(date, shipment.getExternalShipmentTask().getVehicleShipmentId(),
                        shipment.getId(), shipment.getWaybill(), shipment.getSpeditorName(), wrapperData);
            }
            askSerials(isReturned);
        });
        dialog.show(getSupportFragmentManager(), "recipient");
    }

    /**
     * Collects the non-null stack, article and serial ids of the cargo items. If all three lists
     * are empty (or there is no cargo), it goes straight to the signature. For example, two items
     * that carry only serials open the scanner with two serials and no stack or article ids.
     */
    private void askSerials(boolean isReturned) {
        ArrayList<String> stackIds = new ArrayList<>();
        ArrayList<String> articleIds = new ArrayList<>();
        ArrayList<String> serials = new ArrayList<>();
        List<CargoItem> items = shipment.getCargo() == null ? null : shipment.getCargo().getItemList();
        if (items != null) {
            for (CargoItem item : items) {
                if (item.getStackId() != null) stackIds.add(item.getStackId());
                if (item.getArticleId() != null) articleIds.add(item.getArticleId());
                if (item.getSerialId() != null) serials.add(item.getSerialId());
            }
        }
        if (stackIds.isEmpty() && articleIds.isEmpty() && serials.isEmpty()) {
            askSignature();
            return;
        }
        BarcodeDialog dialog = BarcodeDialog.newInstance(isReturned, shipment.getWaybill(), stackIds, articleIds, serials, new ArrayList<>());
        // The scanned ids go into either the returned list or the delivered list, depending on the
        // returned flag, as a fresh copy.
        dialog.setBarcodeChangeListener((returned, skip, scannedSerialIds) -> {
            skipped = skip;
            if (returned) {
                returnedSerialIds = new ArrayList<>(scannedSerialIds);
            } else {
                serialIds = new ArrayList<>(scannedSerialIds);
            }
            askSignature();
        });
        dialog.show(getSupportFragmentManager(), "barcode");
    }

    private void askSignature() {
        // A driver-type signature is requested when there is COD or price to collect and the
        // status is not an error. For example, 5000 COD with a delivered status asks for the
        // driver type, while an error status asks for the client type.
        boolean payment = shipment.getCODAndPrice() > 0 && !status.isError();
        startActivityForResult(new Intent(this, GetSignatureActivity.class)
                .putExtra(GetSignatureActivity.TYPE, payment ? GetSignatureActivity.TYPE_DRIVER : GetSignatureActivity.TYPE_CLIENT)
                .putExtra(GetSignatureActivity.EXTRA_SHIPMENT_ID, shipment.getId())
                .putExtra(GetSignatureActivity.EXTRA_SHIPMENT_TASK_ID, shipment.getExternalShipmentTask().getId())
                .putExtra(GetSignatureActivity.EXTRA_COD_AND_PRICE, shipment.getCODAndPrice())
                .putExtra(GetSignatureActivity.EXTRA_PLANED_PAYMENT_TYPE, shipment.getPlanedPaymentType())
                .putExtra(GetSignatureActivity.EXTRA_SUB_CODE, status.isError() ? status.getCode() : null)
                .putExtra("output", signatureFile().getPath()), REQUEST_SIGNATURE);
    }

    private File signatureFile() {
        return FileManager.getOutputFileInInternalStorage("images", SIGNATURE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the signature, or any other request, returns here. No status is sent, so the
        // end-state change is abandoned.
        if (requestCode != REQUEST_SIGNATURE || resultCode != Activity.RESULT_OK) {
            return;
        }
        File file = signatureFile();
        // If no signature file exists, the status is still sent, just without an image.
        if (file.exists()) {
            try {
                ShipmentTask task = shipment.getExternalShipmentTask();
                Image image = new Image(shipment.getId(), task.getId());
                image.setType("signature");
                image.setFilename1(SIGNATURE_FILE);
                // The file's bytes are stored as Base64 text in the first image slot.
                image.setBinaryData1(Base64.encodeToString(Utils.loadFile(file.getPath()), Base64.DEFAULT));
                // The time stamp is the chosen run's date, not the current time.
                image.setTimestamp(Data.getChosenVehicleShipmentDate().getTime());
                image.setStatusCode(status.getCode());
                // The position is attached only when a location is known; otherwise the fields
                // stay null.
                if (Common.location != null) {
                    image.setLat(Common.location.getLatitude());
                    image.setLon(Common.location.getLongitude());
                    image.setGpsDate(Common.location.getTime());
                }
                // The image is queued in ImageCache and the file is deleted, so a later signature
                // cannot pick up this one. Then the upload service is started if needed.
                ImageCache.addImage(image);
                file.delete();
                ImageSendService.startImageSendServiceIfNotRunning(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The payment type comes from the signature screen's result and is null when no data came
        // back.
        sendStatus(data == null ? null : data.getStringExtra(GetSignatureActivity.EXTRA_PAYMENT_TYPE));
    }

    private void sendStatus(String paymentType) {
        ShipmentTask task = shipment.getExternalShipmentTask();
        // Sends the shipment, task and run ids, the status code, the skip flag and both serial
        // lists. The remaining fields go as null.
        CommunicationServiceManager.getInstance().updateShipmentStatus(
                Data.getChosenVehicleShipmentDate().getTime(), shipment.getId(), task.getId(), null,
                task.getVehicleShipmentId(), status.getCode(), null, null, null,
                shipment.getSpeditorName(), shipment.getWaybill(), skipped, serialIds, returnedSerialIds, paymentType);
    }

    private void showReturnShipment() {
        CreateReturnShipmentDialog dialog = CreateReturnShipmentDialog.newInstance(vehicleShipmentIndex, shipmentIndex);
        dialog.setReturnShipmentChangedListener((kg, quantity, packageType, barcodes) -> {
            // A null package type means nothing is created.
            if (packageType != null) {
                CommunicationServiceManager.getInstance().createReturnShipment(Data.getChosenVehicleShipmentDate(),
                        shipment.getExternalShipmentTask().getId(), shipment.getId(), kg, quantity, packageType, barcodes);
            }
        });
        dialog.show(getSupportFragmentManager(), "return");
    }

    private void showEkaerChanger() {
        EkaerChangerDialog dialog = EkaerChangerDialog.newInstance(shipment.getEkaer());
        dialog.setEkaerChangeListener(ekaer -> {
            // The new value is sent to the server and also written into Data at once, so the
            // refresh below shows it without waiting for the server.
            CommunicationServiceManager.getInstance().setEkaer(Data.getChosenVehicleShipmentDate(), shipment.getId(), ekaer);
            Data.setEkaer(shipment.getId(), ekaer);
            refresh();
        });
        dialog.show(getSupportFragmentManager(), "ekaer");
    }
}
