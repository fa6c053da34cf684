/*
 * Tests the datamodel API against a core started with the empty key on the fixture's temporary
 * root. It covers setting and reading parameters, refusing malformed names and null values, and
 * growing and shrinking a table through its instances.
 */
package com.cydalor.client;

import com.cydalor.torrofen.AxException;
import com.cydalor.torrofen.Datamodel;
import com.cydalor.torrofen.datamodel.Table;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class DatamodelTest extends CoreFixture {
    private static final String NAME = "Device.X_TEST-COM_Dm.Name";

    @Test
    public void valuesAreSetAndReadBackAndBadInputRefused() throws Exception {
        start(settings(root));
        // The value and the pending value both read back as the value just set.
        Datamodel.set(NAME, "first");
        Datamodel.set("Device.X_TEST-COM_Dm.Count", 7);
        assertEquals("first", Datamodel.get(NAME));
        assertEquals("first", Datamodel.getPending(NAME));
        assertEquals(7, (int) Datamodel.get("Device.X_TEST-COM_Dm.Count"));

        // A name without a dot is refused with an AxException that names it.
        AxException e = assertThrows(AxException.class, () -> Datamodel.set("Device", "v"));
        assertEquals("invalid datamodel object name:Device", e.getMessage());
        assertThrows(AxException.class, () -> Datamodel.set("Device.Bad Name", "v"));
        assertThrows(AxException.class, () -> Datamodel.set(null, "v"));
        // A null name raises AxException, but a null value raises NullPointerException.
        assertThrows(NullPointerException.class, () -> Datamodel.set(NAME, null));
        // refused by the core: an object path is no parameter
        e = assertThrows(AxException.class, () -> Datamodel.set("Device.X_TEST-COM_Dm.", "v"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("unable to set datamodel object:Device.X_TEST-COM_Dm.:"));
        assertThrows(AxException.class, () -> Datamodel.get("Device"));
        assertThrows(AxException.class, () -> Datamodel.getPending("Device.Bad/Name"));
        // The refused calls left the earlier value unchanged.
        assertEquals("first", Datamodel.get(NAME));
    }

    @Test
    public void tablesGrowAndShrinkThroughTheirInstances() throws Exception {
        start(settings(root));
        Table table = Datamodel.getObjectInstance("Device.WiFi.SSID.");
        // Called on the table it makes instance 1, and called on an instance it makes the next
        // one, here 2.
        Table first = Datamodel.getNextInstance(table);
        Datamodel.set(first, "SSID", "one");
        Table second = Datamodel.getNextInstance(first);
        Datamodel.set(second, "SSID", "two");
        assertEquals("Device.WiFi.SSID.1", first.objectPath());
        assertEquals("Device.WiFi.SSID.2", second.objectPath());
        assertEquals("one", Datamodel.get("Device.WiFi.SSID.1.SSID"));
        assertEquals("two", Datamodel.get("Device.WiFi.SSID.2.SSID"));
        // The count parameter follows the number of instances.
        assertEquals(2, (int) Datamodel.get("Device.WiFi.SSIDNumberOfEntries"));
        // an existing instance is walked to, not made again
        assertEquals("Device.WiFi.SSID.1", Datamodel.getNextInstance(table).objectPath());
        assertEquals(2, (int) Datamodel.get("Device.WiFi.SSIDNumberOfEntries"));

        assertThrows(AxException.class, () -> Datamodel.set(first, "Bad Name", "v"));
        assertThrows(NullPointerException.class, () -> Datamodel.set(first, "SSID", null));

        // Removes the instances after first, so the count drops to 1, instance 2's parameter reads
        // null, and a set through the removed instance fails.
        Datamodel.clearNextInstances(first);
        assertEquals(1, (int) Datamodel.get("Device.WiFi.SSIDNumberOfEntries"));
        assertNull(Datamodel.get("Device.WiFi.SSID.2.SSID"));
        assertThrows(AxException.class, () -> Datamodel.set(second, "SSID", "gone"));
        assertThrows(AxException.class, () -> Datamodel.getObjectInstance("Device.Bad Table."));
    }
}
