/*
 * `DeviceState.parseJSON` reads `soc` and `soc_capacity` as thousandths and returns false for
 * values it refuses. A refused value leaves the earlier state unchanged.
 */
package de.pridevo.ir.device;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

    @Test
    public void socAndCapacityInThousandthsAndTheirLimits() {
        DeviceState state = new DeviceState();
        // 735 becomes 0.735 and 2500 becomes 2.5.
        assertTrue(state.parseJSON("{\"soc\":735,\"soc_capacity\":2500}"));
        assertEquals(0.735, state.getSoc(), 1e-9);
        assertEquals(2.5, state.getCapacity(), 1e-9);
        // 1001 lies above 1000, so it is refused and the soc stays 0.735.
        assertFalse(state.parseJSON("{\"soc\":1001,\"soc_capacity\":100}"));
        assertEquals(0.735, state.getSoc(), 1e-9);
        // 1000 is accepted; without `soc_capacity` there is no capacity.
        assertTrue(state.parseJSON("{\"soc\":1000}"));
        assertFalse(state.hasCapacity());
        // A `capacity` key without `soc` is refused.
        assertFalse(state.parseJSON("{\"capacity\":1}"));
    }
}
