/*
 * Collects a drawn signature and, for cash-on-delivery tasks, the payment method, then returns
 * RESULT_OK with the chosen payment type. The TYPE extra picks one of three modes in onCreate: a
 * driver-wrapper signature with no message or payment panel, a driver payment mode with cash/card
 * buttons and an optional pay-by-card-now button, or a client mode whose message is a confirmation
 * sentence built from the shipment. submit saves the signature as JPEG to the path in the "output"
 * extra and finishes. In payment mode without a required signature, a completed payment seen in
 * onResume, or a method choice when contactless payments are off, submits at once.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kyanogen.signatureview.SignatureView;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Cargo;
import hu.quavozo.ontrack.ontrackmobile.models.DeliveryNote;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.utils.SimplePayHelper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GetSignatureActivity extends Activity {

    public static final String EXTRA_RETURNED_CARGO = "EXTRA_RETURNED_CARGO";
    public static final String EXTRA_SUB_CODE = "EXTRA_SUB_CODE";
    public static final String EXTRA_SHIPMENT_ID = "EXTRA_SHIPMENT_ID";
    public static final String EXTRA_SHIPMENT_TASK_ID = "EXTRA_SHIPMENT_TASK_ID";
    /**
     * Read only in payment mode; false hides the signature pad and reset item and makes submit
     * skip the image.
     */
    public static final String EXTRA_GET_SIGNATURE = "EXTRA_GET_SIGNATURE"; //aláírást kérünk-e paraméter

    public static final String EXTRA_PAYMENT_TYPE = "EXTRA_PAYMENT_TYPE";
    public static final String EXTRA_PLANED_PAYMENT_TYPE = "EXTRA_PLANED_PAYMENT_TYPE";
    /**
     * Float amount passed as the format argument of the payment title; defaults to 0 when absent.
     */
    public static final String EXTRA_COD_AND_PRICE = "EXTRA_COD_AND_PRICE";

    /**
     * Az aláírás típusát tartalmazó paraméter
     */
    public static final String TYPE = "TYPE";

    /**
     * Hogy klienstől kérjünk be aláírást
     */
    public static final String TYPE_CLIENT = "TYPE_CLIENT";

    /**
     * Hogy sofőrtől kérjünk be aláírást
     */
    public static final String TYPE_DRIVER = "TYPE_DRIVER";

    /**
     * Hogy a saját sofőrtől kérjünk be aláírást
     */
    public static final String TYPE_DRIVER_WRAPPER = "TYPE_DRIVER_WRAPPER";

    private SignatureView signatureView;

    private String shipmentId;
    private String shipmentTaskId;

    private String returnedCargo;
    private String subCode;

    /**
     * Starts as "cash", may be replaced by the planned and then the received type in onCreate, and
     * is the only value put into the result intent.
     */
    private String paymentType = "cash";
    /**
     * Reset to true in onCreate for every mode; only payment mode can clear it from
     * EXTRA_GET_SIGNATURE.
     */
    private boolean getSignature = true;
    /**
     * True only for TYPE_DRIVER; payButton and shipmentId are set only in that mode, so every
     * later use of them is guarded by this flag.
     */
    private boolean isPayment;
    /**
     * When true, choosing cash or card does not auto-submit, so the user can still use the
     * pay-by-card-now button first.
     */
    private boolean isContactlessPayments = false;
    private ImageButton payButton;
    /**
     * The cash/card handlers are called inside onCreate just to highlight the initial choice; this
     * flag, set last, keeps those calls from submitting early.
     */
    private boolean isInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_signature);

        signatureView = findViewById(R.id.signature_view);
        TextView messageTextView = findViewById(R.id.messageTextView);
        View paymentContainer = findViewById(R.id.paymentContainer);
        String title;

        String type = getIntent().getStringExtra(TYPE);
        // Case-insensitive match; a null or any other TYPE value falls through to client mode.
        isPayment = TYPE_DRIVER.equalsIgnoreCase(type);

        getSignature = true;
        if (TYPE_DRIVER_WRAPPER.equalsIgnoreCase(type)) {
            title = this.getString(R.string.wrapperSignature);
            messageTextView.setText(title);
            messageTextView.setVisibility(View.GONE);
            paymentContainer.setVisibility(View.GONE);

        } else if (isPayment) { //sofőrrel van íratva alá a fizetés
            shipmentId = getIntent().getStringExtra(EXTRA_SHIPMENT_ID);
            shipmentTaskId = getIntent().getStringExtra(EXTRA_SHIPMENT_TASK_ID);
            getSignature = getIntent().getBooleanExtra(EXTRA_GET_SIGNATURE, true);
            float codAndPrice = getIntent().getFloatExtra(EXTRA_COD_AND_PRICE, 0f);

            // The chosen title resource takes the amount as a format argument, with or without a
            // signature request.
            title = this.getString(getSignature ? R.string.codSignature : R.string.codWithoutSignature, codAndPrice);

            messageTextView.setVisibility(View.GONE);
            paymentContainer.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the pad's space in the layout when no signature is
            // needed.
            signatureView.setVisibility(getSignature ? View.VISIBLE : View.INVISIBLE);

            payButton = findViewById(R.id.payWithCardNow);
            isContactlessPayments = Data.getAccountSettings() != null && Data.getAccountSettings().isContactlessPayments();
            payButton.setVisibility(isContactlessPayments ? View.VISIBLE : View.GONE);
            // An already paid shipment never shows the pay-by-card-now button, even with
            // contactless payments on.
            if (Data.isPaid(shipmentId)) {
                payButton.setVisibility(View.GONE);
            }

            String planedPaymentType = getIntent().getStringExtra(EXTRA_PLANED_PAYMENT_TYPE);
            if (planedPaymentType != null && !"".equals(planedPaymentType)) {
                // The planned type is applied first and a received type overrides it; null or
                // empty values are skipped. Example: planned "card" and received "cash" end as
                // "cash".
                paymentType = planedPaymentType;
            }
            //ha már kaptunk fizetési módot, akkor a paymentType-ot annak megfelelően jelöljük ki
            String receivedPaymentType = getIntent().getStringExtra(EXTRA_PAYMENT_TYPE);
            if (receivedPaymentType != null && !"".equals(receivedPaymentType)) {
                paymentType = receivedPaymentType;
            }

            // Any value other than "card", compared case-insensitively, selects cash. These calls
            // only highlight a button, because isInitialized is still false here.
            if ("card".equalsIgnoreCase(paymentType)) {
                cardOnClick(null);
            } else {
                cashOnClick(null);
            }
        } else {
            title = this.getString(R.string.clientSignature);

            shipmentTaskId = getIntent().getStringExtra(EXTRA_SHIPMENT_TASK_ID);

            subCode = getIntent().getStringExtra(EXTRA_SUB_CODE);
            returnedCargo = getIntent().getStringExtra(EXTRA_RETURNED_CARGO);

            // If no shipment matches the task id, the message view keeps its layout text.
            Shipment shipment = Data.getShipmentByTaskId(shipmentTaskId);
            if (null != shipment) {
                messageTextView.setText(this.getVerificationLine(shipment));
            }
            paymentContainer.setVisibility(View.GONE);
        }

        this.setTitle(title);

        isInitialized = true; //innentől a fizetési mód választása már indíthatja a submitot
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_signature, menu);

        MenuItem resetMenu = menu.findItem(R.id.action_reset);
        // In payment mode the reset item is shown only when the signature pad is in use; other
        // modes always show it.
        if (isPayment) {
            resetMenu.setVisible(getSignature);
        } else {
            resetMenu.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reset:
                signatureView.clearCanvas();
                break;
            case R.id.action_back:
                finish();
                break;
            case R.id.action_submit:
                submit();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs when returning from the payment flow started by payWithCardNowOnClick, so a
        // payment recorded in Data is picked up here.
        if (isPayment && Data.isPaid(shipmentId)) {
            if(getSignature) { //ha aláírás is kell, csak a fizetés gombot rejtjük el
                payButton.setVisibility(View.GONE);
            } else { //ha nincs szükség aláírásra, kártyás fizetéssel azonnal beküldjük
                cardOnClick(null);
                // With no signature required, a paid shipment is marked as card and submitted
                // immediately, without further user action.
                submit();
            }
        }
    }

    public void cashOnClick(View view) {
        paymentType = "cash";
        findViewById(R.id.cashButton).setBackgroundResource(R.drawable.button_background_selected);
        findViewById(R.id.cardButton).setBackgroundResource(R.drawable.button_background_normal);

        submitIf();
    }

    public void cardOnClick(View view) {
        paymentType = "card";
        findViewById(R.id.cashButton).setBackgroundResource(R.drawable.button_background_normal);
        findViewById(R.id.cardButton).setBackgroundResource(R.drawable.button_background_selected);

        submitIf();
    }

    /**
     * Auto-submit happens only after onCreate has finished, in payment mode, with no signature
     * required and contactless payments off; in every other case the user must press the submit
     * menu item.
     */
    private void submitIf() {
        if (isInitialized && isPayment && !getSignature && !isContactlessPayments) {
            submit();
        }
    }

    /**
     * Card is selected first, so a later submit returns "card"; the payment is then started for
     * the shipment found by task id, and its outcome is checked in onResume.
     */
    public void payWithCardNowOnClick(View view) {
        cardOnClick(view);

        Shipment shipment = Data.getShipmentByTaskId(shipmentTaskId);
        SimplePayHelper.startPay(this, shipment);
    }

    private void submit() {
        try {
            // A required but empty signature only shows a toast; the activity stays open and no
            // result is set.
            if (getSignature && signatureView.isBitmapEmpty()) {
                Common.showTextWithToast(this, getString(R.string.giveSignature), Toast.LENGTH_LONG);
            } else {
                //az aláírás képét a kapott "output" útvonalra mentjük
                if (getSignature) {
                    Bitmap b = signatureView.getSignatureBitmap();
                    if (null != b) {
                        // The path comes from the caller's "output" extra; a null path or a write
                        // failure throws, lands in the catch, shows an error toast and keeps the
                        // activity open.
                        String output = getIntent().getStringExtra("output");
                        FileOutputStream fout = new FileOutputStream(output);
                        // Saved as JPEG at quality 50.
                        b.compress(Bitmap.CompressFormat.JPEG, 50, fout);
                        fout.flush();
                        fout.close();
                    }
                }

                Intent output = new Intent();
                output.putExtra(EXTRA_PAYMENT_TYPE, paymentType);
                setResult(Activity.RESULT_OK, output);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Common.showTextWithToast(this, getString(R.string.error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds the client confirmation text from parts: a fixed opening, the non-blank delivery note
     * numbers joined by ", ", or else the non-blank waybill, or else nothing; the forwarder's name
     * unless the task type is FROM_SENDER; a cargo-state phrase with optional notes; a transfer
     * phrase that depends on direction; and the cargo list. Example: notes numbered "12" and "  "
     * list only "12".
     */
    private String getVerificationLine(Shipment shipment) {
        boolean isFromSender = "FROM_SENDER".equals(shipment.getExternalShipmentTask().getType());

        String deliveryNotion = null;
        if (shipment.getDeliveryNotes() != null && !shipment.getDeliveryNotes().isEmpty()) {
            List<String> deliveryNotionNumbers = new ArrayList<>();
            for (DeliveryNote deliveryNote : shipment.getDeliveryNotes()) {
                if (deliveryNote.getNoteNumber() != null && !"".equals(deliveryNote.getNoteNumber().trim())) {
                    deliveryNotionNumbers.add(deliveryNote.getNoteNumber());
                }
            }
            if (!deliveryNotionNumbers.isEmpty()) {
                deliveryNotion = "a(z) " + TextUtils.join(", ", deliveryNotionNumbers) + " szállítólevél számú ";
            }
        }

        String waybill = null;
        if (shipment.getWaybill() != null && !"".equals(shipment.getWaybill().trim())) {
            waybill = "a(z) " + shipment.getWaybill() + " azonosító számú ";
        }

        String speditor = isFromSender ? "" : ", " + shipment.getSpeditorName() + " megbízótól érkező";

        String notes = shipment.getExternalShipmentTask().getNotes();

        String infoText;
        // A non-empty returnedCargo takes precedence over subCode; with neither, the
        // full-condition phrase is used, worded by direction.
        if (returnedCargo != null && !"".equals(returnedCargo)) {
            infoText = "küldemény egy részét";
        } else if (subCode != null && !"".equals(subCode)) {
            infoText = "küldeményt";
        } else {
            infoText = isFromSender
                    ? "küldeményt hiánytalanul és kifogástalan állapotban"
                    : "küldeményt hiánytalanul és kívülről kifogástalan állapotban";
        }

        if (notes != null && !"".equals(notes.trim())) {
            infoText += ", a(z) \"" + notes + "\" megjegyzéssel";
        }

        String s = "Igazolom, hogy ";

        String transferText = isFromSender ? " átadtam a szállítmányozónak. " : " átvettem. ";

        // returnedCargo, when present, is appended unchanged right after the enumerated cargo
        // list.
        return s + (deliveryNotion != null ? deliveryNotion : waybill != null ? waybill : "")
                + speditor
                + " " + infoText
                + transferText + this.getString(R.string.cargo) + ": " + Cargo.enumerate(shipment.getCargo().getWrapperList(), false) + (returnedCargo != null ? returnedCargo : "");
    }
}
