// Stand-in for the card payment app that the courier app opens through a simplebusiness:// link:
// a billing service that can't be had here (see README). It always answers "not paid" through the
// courier app's minimo://payment-status link, as a payment that was not made.
package payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class PaymentAppStandIn extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String details = getIntent().getData().getQueryParameter("details");
            JSONObject request = new JSONObject(new String(Base64.decode(details, Base64.DEFAULT), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject()
                    .put("orderRef", request.getString("orderRef"))
                    .put("transactionStatus", "NOTAUTHORIZED")
                    .put("errorCode", "NOT_PAID");
            String result = Base64.encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("minimo://payment-status?result=" + Uri.encode(result))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        finish();
    }
}
