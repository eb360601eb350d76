/*
 * Robolectric tests of HardwareInterface over USB, run against LoopbackReader, which hands back
 * each bulk OUT packet on the next bulk IN read. JUnit builds a fresh instance for every test, so
 * each test gets its own manager and newly attached reader from the fields. open() initialises an
 * eUSB interface on that reader. Tx output is checked by reading the echoed packets back through
 * Rx, so the packet splitting shows up as the lengths Rx reports. Refused Init calls, and Rx
 * before Init or after Close, must throw IllegalArgumentException.
 */
package brisato.hw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwareInterfaceTest {
	private final UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	/**
	 * Address bit 0x80 is clear, so this is the OUT endpoint; its 64-byte packet size is what
	 * getMaxTxPkLength reports.
	 */
	private final UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	/**
	 * Bit 0x80 is set, so this is the bulk IN endpoint whose 64 bytes become getMaxRxPkLength.
	 */
	private final UsbEndpoint bulkIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	private final UsbEndpoint interruptIn = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
	/**
	 * A CCID-class reader with permission granted and all three endpoints is the setup Init
	 * accepts.
	 */
	private final UsbDevice reader = LoopbackReader.attach(manager, UsbConstants.USB_CLASS_CSCID, true, bulkOut, bulkIn, interruptIn);

	private HardwareInterface open() {
		HardwareInterface hw = new HardwareInterface(HWType.eUSB);
		assertTrue(hw.Init(manager, reader));
		return hw;
	}

	@Test
	public void createsInterfaceOfHardwareType() {
		assertEquals(HWType.eUSB, new HardwareInterface(HWType.eUSB).getHWType());
		assertEquals(HWType.eRS232, new HardwareInterface(HWType.eRS232).getHWType());
	}

	@Test
	public void initOpensPermittedReader() {
		HardwareInterface hw = open();

		assertSame(reader, hw.getmDevObj());
		assertEquals(64, hw.getMaxTxPkLength());
		assertEquals(64, hw.getMaxRxPkLength());

		HardwareInterface noInterrupt = new HardwareInterface(HWType.eUSB);
		// A reader without the interrupt endpoint still initialises, so only the bulk pair is
		// required.
		assertTrue(noInterrupt.Init(manager, LoopbackReader.attach(manager, UsbConstants.USB_CLASS_CSCID, true, bulkOut, bulkIn)));
		assertTrue(noInterrupt.Close());
	}

	@Test
	public void txSendsPacketsOfOutEndpointSize() {
		HardwareInterface hw = open();
		byte[] command = new byte[150];
		for (int i = 0; i < command.length; i++) {
			command[i] = (byte) i;
		}

		// 150 bytes at 64 per packet go out as 64, 64 and 22; the loopback keeps each transfer as
		// one packet, so three Rx calls return them in that order.
		assertTrue(hw.Tx(command, command.length));
		int sent = 0;
		for (int size : new int[] {64, 64, 22}) {
			byte[] packet = new byte[64];
			// Rx takes the buffer capacity in length[0] and is expected to write back the count
			// received there.
			int[] length = {packet.length};
			assertTrue(hw.Rx(packet, length));
			assertEquals(size, length[0]);
			assertArrayEquals(Arrays.copyOfRange(command, sent, sent + size), Arrays.copyOf(packet, size));
			sent += size;
		}
	}

	@Test
	public void rxFailsWithNothingWaitingAndThrowsWhenNotOpen() {
		// With no packet queued the loopback returns -1, which Rx reports as false. An interface
		// that was never initialised throws instead.
		assertFalse(open().Rx(new byte[64], new int[] {64}));
		assertThrows(IllegalArgumentException.class, () -> new HardwareInterface(HWType.eUSB).Rx(new byte[64], new int[] {64}));
	}

	@Test
	public void initRefusesWhatIsNoUsableReader() {
		assertRefused("UsbDevice or Manager is null", null, reader);
		assertRefused("UsbDevice or Manager is null", manager, null);
		// The HID class gives no interface that Init will use, even though the endpoints are
		// right.
		assertRefused("UsbInterface is null", manager, LoopbackReader.attach(manager, UsbConstants.USB_CLASS_HID, true, bulkOut, bulkIn, interruptIn));
		// With the bulk IN endpoint missing, Init fails even though an interrupt IN endpoint is
		// present.
		assertRefused("not all endpoints found", manager, LoopbackReader.attach(manager, UsbConstants.USB_CLASS_CSCID, true, bulkOut, interruptIn));
		assertRefused("USB Device Permission denied", manager, LoopbackReader.attach(manager, UsbConstants.USB_CLASS_CSCID, false, bulkOut, bulkIn, interruptIn));
	}

	/**
	 * Init must throw with exactly this message, not return false.
	 */
	private static void assertRefused(String message, UsbManager manager, UsbDevice device) {
		HardwareInterface hw = new HardwareInterface(HWType.eUSB);
		assertEquals(message, assertThrows(IllegalArgumentException.class, () -> hw.Init(manager, device)).getMessage());
	}

	@Test
	public void closeResetsInterface() {
		HardwareInterface hw = open();

		assertTrue(hw.Close());
		// After Close the type is reset to eEMPTY, and Rx then throws like it does on an interface
		// that was never opened.
		assertEquals(HWType.eEMPTY, hw.getHWType());
		assertThrows(IllegalArgumentException.class, () -> hw.Rx(new byte[64], new int[] {64}));
		// Closing an interface that was never opened returns false and does not throw.
		assertFalse(new HardwareInterface(HWType.eUSB).Close());
	}
}
