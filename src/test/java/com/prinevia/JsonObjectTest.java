package com.prinevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JsonObjectTest {

    enum State { RUNNING }

    @Test
    public void nestedValuesComeBackFromTheText() {
        JsonArray addresses = new JsonArray();
        addresses.put(new JsonObject().put("Address", "10.0.0.0").putInt("Mask", 8));
        JsonObject root = new JsonObject()
                .put("SinkholeIncludedAddresses", addresses)
                .put("SinkholeIncludedDomains", new JsonArray(Arrays.asList("a.example", "b.example")))
                .put("state", State.RUNNING)
                .put("gone", "x").put("gone", null);

        JsonObject back = new JsonObject(root.toString());
        JsonObject first = back.getJsonArray("SinkholeIncludedAddresses").get(0);
        assertEquals("10.0.0.0", first.getString("Address"));
        assertEquals(8, first.getInt("Mask"));
        assertEquals("b.example", back.getArray("SinkholeIncludedDomains").getString(1));
        assertEquals("RUNNING", back.getString("state"));
        assertFalse(back.has("gone"));
        try {
            back.getBoolean("missing");
            fail("a missing key was read");
        } catch (JsonException expected) {
        }
    }
}
