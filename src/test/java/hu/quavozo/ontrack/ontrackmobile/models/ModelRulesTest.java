/*
 * Checks model rules under Robolectric, building most models from JSON with Gson rather than
 * through setters. The shipment helper wraps a parsed task in a minimal shipment, so each case
 * varies only the task's JSON. lastAndNextStatus first loads a status catalogue into the static
 * Data, and every Common lookup and Data list check in it runs after that call.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.data.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the models carry: end states, last and next status, orders and comparisons. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * Every shipment here starts from the same JSON, with id s1 and 1 kg cargo. Only its external
     * task differs, parsed from taskJson.
     */
    private static Shipment shipment(String taskJson) {
        Shipment shipment = new Gson().fromJson("{\"_id\":\"s1\",\"cargo\":{\"kg\":1}}", Shipment.class);
        shipment.setExternalShipmentTask(new Gson().fromJson(taskJson, ShipmentTask.class));
        return shipment;
    }

    @Test
    public void endStatesAndErrors() {
        // st200, st300, re101 and no201 are expected to be end states and st001 not. A null status
        // gives false rather than an exception.
        assertTrue(STStatus.isEndState(new STStatus("st200", new Date())));
        assertTrue(STStatus.isEndState(new STStatus("st300", new Date())));
        assertTrue(STStatus.isEndState(new STStatus("re101", new Date())));
        assertTrue(STStatus.isEndState(new STStatus("no201", new Date())));
        assertFalse(STStatus.isEndState(new STStatus("st001", new Date())));
        assertFalse(STStatus.isEndState(null));
        // The upper-case RE102 is expected to count as an error, and null as no error.
        assertTrue(STStatus.isError("RE102"));
        assertFalse(STStatus.isError("st200"));
        assertFalse(STStatus.isError(null));
    }

    @Test
    public void lastAndNextStatus() {
        // Loads a five-status catalogue into Data before any Common call below. The anonymous
        // TypeToken subclass keeps the List<Status> element type for Gson.
        Data.refreshStatuses(new Gson().fromJson("[{\"code\":\"st000\",\"name\":\"a\"},{\"code\":\"st001\",\"name\":\"b\"},"
                + "{\"code\":\"st200\",\"name\":\"c\"},{\"code\":\"re101\",\"name\":\"d\"},{\"code\":\"no201\",\"name\":\"e\"}]",
                new com.google.gson.reflect.TypeToken<List<Status>>() { }.getType()));
        Shipment withError = shipment("{\"statuses\":[{\"code\":\"st001\"},{\"code\":\"re101\"}]}");
        assertEquals("st001", Common.getLastStatus(withError).getCode()); // the last "st" step, past the error
        // A shipment whose only status is an error is expected to have no last step, so the result
        // is null.
        assertNull(Common.getLastStatus(shipment("{\"statuses\":[{\"code\":\"re101\"}]}")));
        // With the catalogue above, st000 is expected to lead to st001, and st001 to st200, the
        // next st code listed.
        assertEquals("st001", Common.getNextStatus(shipment("{\"statuses\":[{\"code\":\"st000\"}]}")).getCode());
        assertEquals("st200", Common.getNextStatus(shipment("{\"statuses\":[{\"code\":\"st001\"}]}")).getCode());
        // st300 is not in the loaded catalogue, yet the shipment is still expected to count as
        // done.
        assertTrue(Common.shipmentIsDone(shipment("{\"statuses\":[{\"code\":\"st300\"}]}")));
        // Of the five catalogue entries, only re101 is expected in Data.errors and only no201 in
        // Data.successBut.
        assertEquals(Arrays.asList("re101"), codes(Data.errors));
        assertEquals(Arrays.asList("no201"), codes(Data.successBut));
        // The number is expected to come from the digits after the letters: re105 gives 105.
        assertEquals(105, new Gson().fromJson("{\"code\":\"re105\"}", Status.class).getCodeNumber());
        // An empty status list is expected to give a null last status and a getCODAndPrice of
        // zero.
        Shipment noStatusYet = shipment("{\"type\":\"FROM_SENDER_TO_CUSTOMER\",\"statuses\":[]}");
        assertNull(noStatusYet.getLastStatus());
        assertEquals(0f, noStatusYet.getCODAndPrice(), 0f);
        assertFalse(new Shipment().isIndirectType());
    }

    /**
     * Keeps the list order, so the lists compare by code rather than by Status equality.
     */
    private static List<String> codes(List<Status> statuses) {
        List<String> codes = new ArrayList<>();
        for (Status s : statuses) {
            codes.add(s.getCode());
        }
        return codes;
    }

    @Test
    public void runOrderFollowsTaskOrdinals() {
        // The middle shipment has no task at all. Sorting is expected to put ordinal 0 before 2
        // and the task-less one last.
        List<Shipment> run = new ArrayList<>(Arrays.asList(shipment("{\"ordinal\":2}"), new Shipment(), shipment("{\"ordinal\":0}")));
        Collections.sort(run, new ShipmentComparator());
        assertEquals(0, run.get(0).getExternalShipmentTask().getOrdinal());
        assertEquals(2, run.get(1).getExternalShipmentTask().getOrdinal());
        assertNull(run.get(2).getExternalShipmentTask());
    }

    @Test
    public void wrappersAndCargoCompareByValue() {
        // A copy is expected to be equal and to have the same hash. Changing only the last
        // argument, from 2 to 3, breaks equality.
        PackageWrapperEntry pallet = new PackageWrapperEntry("EUR raklap", "120x80", 100, 20.0, 2);
        assertEquals(pallet, new PackageWrapperEntry(pallet));
        assertEquals(pallet.hashCode(), new PackageWrapperEntry(pallet).hashCode());
        assertNotEquals(pallet, new PackageWrapperEntry("EUR raklap", "120x80", 100, 20.0, 3));
        // After the natural sort, the empty entry with a null type is expected first and Karton
        // last, after EUR raklap.
        List<PackageWrapperEntry> sorted = new ArrayList<>(Arrays.asList(pallet, new PackageWrapperEntry(), new PackageWrapperEntry("Karton", null, null, null, 1)));
        Collections.sort(sorted);
        assertNull(sorted.get(0).getType());
        assertEquals("Karton", sorted.get(2).getType());

        Cargo cargo = new Gson().fromJson("{\"kg\":5,\"wrapperList\":[{\"type\":\"Karton\",\"quantity\":2}],"
                + "\"itemList\":[{\"serialId\":\"S1\",\"waybill\":\"W1\"}]}", Cargo.class);
        // The copy's wrapper list is expected to be its own: changing a wrapper's quantity in the
        // copy makes the two cargos differ.
        Cargo copy = new Cargo(cargo);
        assertEquals(cargo, copy);
        assertEquals(cargo.getItemList(), copy.getItemList());
        copy.getWrapperList().get(0).setQuantity(3);
        assertNotEquals(cargo, copy);
    }

    @Test
    public void taskCopiesKeepTheirOwnStatuses() throws Exception {
        // clone is expected to give the copy its own status list, since adding to it leaves the
        // original with one status.
        ShipmentTask task = new Gson().fromJson("{\"_id\":\"t1\",\"statuses\":[{\"code\":\"st000\"}]}", ShipmentTask.class);
        ShipmentTask copy = (ShipmentTask) task.clone();
        copy.getStatuses().add(new STStatus("st001", new Date()));
        assertEquals(1, task.getStatuses().size());
        // Setting a shipment is expected not to affect equality with a freshly parsed task from
        // the same JSON.
        task.setShipment(new Shipment());
        assertEquals(new Gson().fromJson("{\"_id\":\"t1\",\"statuses\":[{\"code\":\"st000\"}]}", ShipmentTask.class), task);
        // Begin and end print as zero-padded hours and minutes joined by " - ". 8:0 and 12:30 give
        // 08:00 - 12:30.
        assertEquals("08:00 - 12:30", new Gson().fromJson("{\"begin\":{\"hour\":8,\"minute\":0},\"end\":{\"hour\":12,\"minute\":30}}", TimeWindow.class).toString());
    }
}
