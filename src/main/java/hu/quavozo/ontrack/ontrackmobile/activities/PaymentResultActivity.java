/*
 * Handles a payment-status link. The result value is URL-decoded, Base64-decoded and parsed from
 * JSON into a PaymentResult. If there is an error code, it is shown and the screen waits for ok.
 * Otherwise a FINISHED transaction marks its shipment task as paid in Data, and the screen closes.
 * Any exception during these steps also just closes the screen.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.PaymentResult;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PaymentResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_result);

        try {
            // URL-decodes the whole link first, then strips the fixed prefix so only the Base64
            // payload is left.
            String encoded = URLDecoder.decode(getIntent().getData().toString(), StandardCharsets.UTF_8.name()).replace("minimo://payment-status?result=", "");
            byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
            String json = new String(decoded);
            System.out.println(json);
            Gson gson = new Gson();
            PaymentResult result = gson.fromJson(json, PaymentResult.class);

            TextView tv = findViewById(R.id.textView);

            if (result.getErrorCode() != null) {
                tv.setText(getString(R.string.error) + ": " + result.getErrorCode());

            } else {
                if ("FINISHED".equalsIgnoreCase(result.getTransactionStatus())) {
                    // The task id is the order reference before its last hyphen, so "ab-12-3"
                    // gives "ab-12". With no hyphen, lastIndexOf returns -1, substring throws, and
                    // the catch closes the screen.
                    int i = result.getOrderRef().lastIndexOf("-");
                    String stId = result.getOrderRef().substring(0, i);
                    Data.paid(stId);
                }
                // Any status other than FINISHED closes the screen without changing Data.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    public void ok(View view) {
        finish();
    }
}
