/*
 * Drives the login input screen through Robolectric: setup() brings the activity up, then the test
 * fills the fields and clicks login. A bad field is expected to get its error text and leave the
 * screen open. Valid input finishes it with RESULT_OK and the password in the result. A gmail.com
 * address raises a dialog whose neutral button closes the screen with no result.
 */
package hu.quavozo.ontrack.ontrackmobile.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import hu.quavozo.ontrack.ontrackmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login input's checks: e-mail pattern, 5+ character password, Google login for gmail.com. */
@RunWith(RobolectricTestRunner.class)
public class LoginInputTest {
    @Test
    public void inputIsCheckedBeforeTheLogin() {
        EmailPasswordInputActivity input = Robolectric.buildActivity(EmailPasswordInputActivity.class).setup().get();
        EditText email = input.findViewById(R.id.email);
        EditText password = input.findViewById(R.id.password);

        email.setText("nem-email");
        password.setText("titok123");
        input.findViewById(R.id.login).performClick();
        assertEquals(input.getString(R.string.invalid_email), email.getError().toString());
        assertFalse(input.isFinishing());

        email.setText("kovacs.janos@example.hu");
        // " abc " reaches five characters only with its spaces, so it is expected to be rejected,
        // which means the length is counted on the trimmed text.
        password.setText(" abc ");
        input.findViewById(R.id.login).performClick();
        assertEquals(input.getString(R.string.invalid_password), password.getError().toString());

        // Exactly five characters is accepted.
        password.setText("abcde");
        input.findViewById(R.id.login).performClick();
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("abcde", shadowOf(input).getResultIntent().getStringExtra("password"));
    }

    @Test
    public void gmailAddressIsToldToUseGoogleLogin() {
        EmailPasswordInputActivity input = Robolectric.buildActivity(EmailPasswordInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.email)).setText("Szabo.Peter@GMAIL.com");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(input.getString(R.string.useLoginWithGoogle), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work queued on the main looper, so whatever the click posted has run before the
        // finish check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(input.isFinishing());
        // No result intent is set, so the caller gets no password back.
        assertNull(shadowOf(input).getResultIntent());
    }
}
