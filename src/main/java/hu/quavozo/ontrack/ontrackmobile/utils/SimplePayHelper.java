/*
 * Starts a payment for a shipment in an external payment app through a deep link. The shipment is
 * converted to a StartPayment and serialised to JSON with Gson. The JSON is Base64-encoded into
 * the details query parameter of a URI whose scheme depends on the account's test setting. The
 * resulting VIEW intent is started only if some installed activity can handle it.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.StartPayment;

import java.nio.charset.StandardCharsets;

public class SimplePayHelper {

	public static void startPay(Context context, Shipment shipment) {
		// A null shipment starts nothing and shows no message.
		if (shipment != null) {
			openSimplePayViaDeepLink(context, "pay", getPayActionJsonString(shipment));
		}
	}

	public static String getPayActionJsonString(Shipment shipment) {
		StartPayment startPayment = StartPayment.getFrom(shipment);
		Gson gson = new Gson();
		return gson.toJson(startPayment);
	}

	public static Uri.Builder getURI() {
		String scheme = "simplebusiness";
		if (Data.getAccountSettings().isTestContactlessPayments()) {
			// Accounts set for test contactless payments use the scheme with a "-sandbox" suffix.
			scheme += "-sandbox";
		}
		return Uri.parse(scheme + "://externaltransaction").buildUpon();
	}

	public static Intent generateDeepLinkIntent(String action, String payloadJsonString) {
		Uri.Builder builder = getURI();
		builder.appendQueryParameter("action", action);
		// Base64.DEFAULT adds padding and line breaks, and the URI builder percent-encodes the
		// result, e.g. action "pay" gives
		// <scheme>://externaltransaction?action=pay&details=<encoded JSON>.
		builder.appendQueryParameter("details", Base64.encodeToString(payloadJsonString.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
		return new Intent(Intent.ACTION_VIEW, builder.build());
	}

	public static boolean openSimplePayViaDeepLink(Context context, String action, String payloadJsonString) {
		boolean success = true;
		Intent intent = SimplePayHelper.generateDeepLinkIntent(action, payloadJsonString);
		if (SimplePayHelper.isInterAppTransactionSafeToStart(context, intent)) {
			context.startActivity(intent);
		} else {
			Toast.makeText(context, "Install or update SimplePay 4.2.0!",
					Toast.LENGTH_SHORT).show();
			success = false;
		}
		return success;
	}

	public static boolean isInterAppTransactionSafeToStart(Context context, Intent intent) {
		// An empty match list means no installed app handles the scheme, so
		// openSimplePayViaDeepLink shows a toast and returns false.
		return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}
}
