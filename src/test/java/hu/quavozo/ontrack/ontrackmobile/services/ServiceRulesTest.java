/*
 * Checks service-layer rules under Robolectric: CommunicationService's static listener registry
 * and re-login delay, the SPUtils message queue, cargo counting and Utils list comparison. The
 * delay test expects the delay to start at its first step, so it relies on no earlier increment in
 * the same process. The queue test sets Common.context before its first SPUtils call.
 */
package hu.quavozo.ontrack.ontrackmobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.models.Cargo;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;
import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the service layer: listeners, the re-login back-off, the event queue and counts. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    /**
     * Counts its calls, so a test can tell whether the listener was still registered when the
     * action fired.
     */
    static class Counter implements CommunicationService.ActionListener {
        int calls;

        @Override
        public void onAction(String action, Bundle data) {
            calls++;
        }
    }

    @Test
    public void listenersAreClearedByExactClass() {
        Counter a = new Counter();
        // An anonymous subclass: it is a Counter, but its class is not Counter.class.
        Counter b = new Counter() { };
        CommunicationService.addListener("ACTION_TEST", a);
        // a is added twice. Clearing by Counter.class is expected to drop both registrations,
        // while b, whose exact class differs, still gets its one call.
        CommunicationService.addListener("ACTION_TEST", a);
        CommunicationService.addListener("ACTION_TEST", b);
        CommunicationService.clearListeners("ACTION_TEST", Counter.class);
        CommunicationService.onAction("ACTION_TEST", new Bundle());
        assertEquals(0, a.calls);
        assertEquals(1, b.calls);
    }

    @Test
    public void reLoginBackOffStepsAndStops() {
        // The delay is expected to move up one step per increment and to stay at RE_LOGIN_DELAY_3
        // after further increments.
        assertEquals(CommunicationService.RE_LOGIN_DELAY_1, CommunicationService.getReLoginDelay());
        CommunicationService.incrementReLoginDelay();
        assertEquals(CommunicationService.RE_LOGIN_DELAY_2, CommunicationService.getReLoginDelay());
        CommunicationService.incrementReLoginDelay();
        CommunicationService.incrementReLoginDelay();
        assertEquals(CommunicationService.RE_LOGIN_DELAY_3, CommunicationService.getReLoginDelay());
    }

    @Test
    public void queuedEventsComeBackOldestFirst() throws Exception {
        Common.context = RuntimeEnvironment.getApplication();
        assertFalse(SPUtils.hasMessages());
        SPUtils.saveMessage(new JSONObject().put("type", "first"));
        // The pause gives the two messages different times, so oldest-first has one right order.
        Thread.sleep(5);
        SPUtils.saveMessage(new JSONObject().put("type", "second"));
        // A value that isn't JSON, stored under a key shaped like the queued ones.
        SPUtils.refreshVariableInSP("MESSAGE_1_99", "not json");
        List<String> types = new ArrayList<>();
        for (java.util.Map.Entry<String, JSONObject> e : SPUtils.getTimeSortedMessages()) {
            types.add(e.getValue().getString("type"));
        }
        assertEquals(Arrays.asList("first", "second"), types); // the broken entry is dropped
        assertTrue(SPUtils.hasMessages());
    }

    @Test
    public void receivedCountComparesToPlanned() {
        Cargo nothingCounted = new Gson().fromJson("{\"packageList\":[{\"type\":\"Karton\",\"quantity\":5}],\"wrapperList\":[]}", Cargo.class);
        // With 5 packages planned and no wrappers counted the result is expected to be -2. 3
        // counted gives -1, and 6 gives 1.
        assertEquals(-2, nothingCounted.isReceivedByCount());
        Cargo less = new Gson().fromJson("{\"packageList\":[{\"type\":\"Karton\",\"quantity\":5}],\"wrapperList\":[{\"type\":\"Karton\",\"quantity\":3}]}", Cargo.class);
        assertEquals(-1, less.isReceivedByCount());
        Cargo more = new Gson().fromJson("{\"packageList\":[{\"type\":\"Karton\",\"quantity\":5}],\"wrapperList\":[{\"type\":\"Karton\",\"quantity\":6}]}", Cargo.class);
        assertEquals(1, more.isReceivedByCount());
        // Order is expected not to matter, while [a,b] is expected not to match [a,a].
        assertTrue(Utils.equals(Arrays.asList("a", "b", "a"), Arrays.asList("a", "a", "b")));
        assertFalse(Utils.equals(Arrays.asList("a", "b"), Arrays.asList("a", "a")));
    }
}
