package brisato.hw;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareInterfaceTest {
	@Test
	public void createsInterfaceOfHardwareType() {
		assertEquals(HWType.eUSB, new HardwareInterface(HWType.eUSB).getHWType());
		assertEquals(HWType.eRS232, new HardwareInterface(HWType.eRS232).getHWType());
	}
}
