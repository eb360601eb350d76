// A stand-in for a USB CCID smart-card reader that sends back what it gets: a Robolectric shadow of
// UsbDeviceConnection, since the reader is a device. Each bulk OUT transfer is kept as one packet;
// each bulk IN transfer returns the oldest kept packet, or -1 (timed out) when none waits.
package brisato.hw;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class LoopbackReader extends ShadowUsbDeviceConnection {
	private static int attached; // each reader attached gets a device address of its own
	private final Deque<byte[]> packets = new ArrayDeque<>();

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// The timeout is ignored and an empty queue fails at once, unlike a real
		// UsbDeviceConnection, whose bulkTransfer waits up to timeout milliseconds for the device.
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			packets.add(Arrays.copyOf(buffer, length));
			return length;
		}
		byte[] packet = packets.poll();
		if (packet == null) {
			return -1;
		}
		int count = Math.min(length, packet.length);
		System.arraycopy(packet, 0, buffer, 0, count);
		return count;
	}

	// Attaches a reader with one interface of the given class and endpoints to the manager.
	public static UsbDevice attach(UsbManager manager, int interfaceClass, boolean permitted, UsbEndpoint... endpoints) {
		UsbInterface intf = new UsbInterface(0, 0, "reader", interfaceClass, 0, 0);
		intf.setEndpoints(endpoints);
		UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
		config.setInterfaces(new UsbInterface[] {intf});
		IUsbSerialReader serial = new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return "0001";
			}
		};
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++attached), 0x1234, 0x5678, 0, 0, 0,
				"Loopback", "Reader", "1.0", new UsbConfiguration[] {config}, "0001",
				false, false, false, false, false).build(serial);
		shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
		return device;
	}
}
