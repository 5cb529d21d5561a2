/*
 * Uses helpers from StatusChangeTest to move a shipment to on-the-way and then delivered, and
 * skips the barcode dialog. On the signature screen it taps the pay-by-card button. The
 * PaymentAppStandIn activity answers without payment. PaymentResultActivity must therefore show
 * the error label followed by NOT_PAID, and Data must still report the shipment as unpaid.
 */
package hu.quavozo.ontrack.ontrackmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import hu.quavozo.ontrack.ontrackmobile.AppHost;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.GetSignatureActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.PaymentResultActivity;
import hu.quavozo.ontrack.ontrackmobile.activities.ShowShipmentActivity;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payment.PaymentAppStandIn;

/** J16: paying a cash-on-delivery shipment by card through the payment app, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    @Test
    public void cardPaymentIsOfferedAndTheUnpaidAnswerShown() throws Exception {
        ShowShipmentActivity show = StatusChangeTest.openFirstShipment().get();
        StatusChangeTest.onTheWayThenDelivered(show);
        ((DialogFragment) show.getSupportFragmentManager().findFragmentByTag("barcode")).getDialog().findViewById(R.id.btnSkip).performClick();
        AppHost.idle();

        GetSignatureActivity signature = AppHost.next(show, GetSignatureActivity.class).get();
        View payNow = signature.findViewById(R.id.payWithCardNow);
        assertEquals(View.VISIBLE, payNow.getVisibility());
        payNow.performClick();
        // Takes the payment app's start first so that the next call reaches the result screen
        // started after it.
        AppHost.next(signature, PaymentAppStandIn.class);
        PaymentResultActivity result = AppHost.next(signature, PaymentResultActivity.class).get();
        // The expected text is the localized error string, a colon and the status code returned by
        // the payment app.
        assertEquals(result.getString(R.string.error) + ": NOT_PAID", ((TextView) result.findViewById(R.id.textView)).getText().toString());
        assertFalse(Data.isPaid("f00000000000000000000001"));
    }
}
