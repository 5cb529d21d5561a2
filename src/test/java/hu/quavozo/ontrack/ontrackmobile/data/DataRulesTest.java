/*
 * Checks four data rules on their own. A SizeLimitedList drops its oldest elements once full, and
 * NaturalOrderComparator orders digit runs by their numeric value. PalletSpaceCalculator sums
 * quantity times the pallet ratio of matching wrappers. SPUtils takes a stored host address only
 * when debug mode is on. The pallet test loads wrapper ratios into Data first, because the
 * calculator reads them from there, so refreshWrappers must come before the calculation.
 */
package hu.quavozo.ontrack.ontrackmobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.NaturalOrderComparator;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;
import hu.quavozo.ontrack.ontrackmobile.utils.PalletSpaceCalculator;
import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules beneath the jobs: bounded lists, natural order, pallet space and the server address. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    @Test
    public void boundedListDropsTheOldest() {
        SizeLimitedList<String> list = new SizeLimitedList<>(2);
        list.add("a");
        list.add("b");
        // With capacity 2, the third add pushes out the first element added.
        list.add("c");
        assertFalse(list.contains("a"));
        assertTrue(list.contains("b") && list.contains("c"));
        // Capacity zero keeps nothing, not even the element just added.
        SizeLimitedList<String> none = new SizeLimitedList<>(0);
        none.add("x");
        assertFalse(none.contains("x"));
    }

    @Test
    public void naturalOrderComparesNumbersAsNumbers() {
        List<String> serials = new ArrayList<>(Arrays.asList("sn-10", "sn-9", "sn-100", "sn-09b"));
        Collections.sort(serials, new NaturalOrderComparator<>());
        // 9 < 10 < 100 numerically, so "sn-9" comes before "sn-10" and "sn-100" even though text
        // order would put it last. "sn-09b" lands between 9 and 10, so its digit run counts as the
        // number 9.
        assertEquals(Arrays.asList("sn-9", "sn-09b", "sn-10", "sn-100"), serials);
    }

    @Test
    public void palletSpaceSumsQuantityTimesRatio() {
        // The third wrapper has no palletRatio, so it carries whatever default the Wrapper model
        // gives to an absent field.
        List<Wrapper> wrappers = new Gson().fromJson("[{\"name\":\"EUR raklap\",\"palletRatio\":1.0},{\"name\":\"Karton\",\"palletRatio\":0.5},{\"name\":\"Zsák\"}]",
                new TypeToken<List<Wrapper>>() { }.getType());
        Data.refreshWrappers(wrappers);
        // 2 × 1.0 for "eur RAKLAP" (matched to "EUR raklap" regardless of case) plus 4 × 0.5 for
        // Karton gives 4. So the expected total leaves out both the ratio-less Zsák line and the
        // line with quantity −1, which would otherwise give 3.5. The 4 replaces the stored 7.
        Shipment shipment = new Gson().fromJson("{\"cargo\":{\"actualPalletSpace\":7,\"wrapperList\":["
                + "{\"type\":\"eur RAKLAP\",\"quantity\":2},{\"type\":\"Karton\",\"quantity\":4},{\"type\":\"Zsák\",\"quantity\":3},{\"type\":\"Karton\",\"quantity\":-1}]}}", Shipment.class);
        PalletSpaceCalculator.reCalculatePalletSpace(shipment);
        assertEquals(4.0, shipment.getCargo().getActualPalletSpace(), 0.0001);

        // A type missing from the refreshed wrappers gives a sum of zero.
        Shipment unknown = new Gson().fromJson("{\"cargo\":{\"actualPalletSpace\":7,\"wrapperList\":[{\"type\":\"Hordó\",\"quantity\":2}]}}", Shipment.class);
        PalletSpaceCalculator.reCalculatePalletSpace(unknown);
        assertEquals(7.0, unknown.getCargo().getActualPalletSpace(), 0.0001); // a zero sum keeps the stored value
    }

    @Test
    public void serverAddressOverrideOnlyInDebugMode() {
        // SPUtils reads preferences through the static Common.context, so it must be set before
        // any call.
        Common.context = RuntimeEnvironment.getApplication();
        // The address with no override, read before any preference is written.
        String fixed = SPUtils.getServerAddress();
        PreferenceManager.getDefaultSharedPreferences(Common.context).edit().putString("KEY_HOST_ADDRESS", "http://127.0.0.1:9").commit();
        // The host preference alone changes nothing while debug mode is off.
        assertEquals(fixed, SPUtils.getServerAddress());
        PreferenceManager.getDefaultSharedPreferences(Common.context).edit().putBoolean("KEY_DEBUG_MODE", true).commit();
        assertEquals("http://127.0.0.1:9", SPUtils.getServerAddress());
    }
}
