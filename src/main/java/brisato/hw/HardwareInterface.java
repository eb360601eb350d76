/*
 * Wraps one Android USB smart-card reader so that callers can send and receive raw bulk packets.
 * Init finds the device's smart-card class interface and its endpoints, opens and claims the
 * connection, and marks the object ready. Tx and Rx then share that connection under one lock, and
 * Close releases everything. The constructor calls reset before storing the hardware type, because
 * reset sets the type back to eEMPTY; Close does the same reset, so the type is eEMPTY after
 * closing.
 */
package brisato.hw;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HardwareInterface {
	private UsbDevice usbDevice; // android usbdevice where protocol control transfer deals with
	private UsbInterface usbInterface; // smart card class interface of the device
	private UsbDeviceConnection connection; // usbConnection for communicate with android usbdevice
	private UsbRequest request; // usbRequest for Interrupt endpoint
	private UsbEndpoint endpointOut, endpointIn, endpointInterrupt; // endpoints of HW device, need to find out when USBManager detected
	/**
	 * Set only at the end of a successful Init and cleared by reset; isReady checks it together
	 * with usbDevice.
	 */
	private boolean initialized; // for TX, RX (initialized--> true)
	private Object devObj; // DeviceObject for later identify and communiate properly
	private HWType hwType; // type of HW connection
	/**
	 * Taken with tryLock by Tx and Rx, so a second concurrent transfer returns false at once
	 * instead of waiting.
	 */
	private Lock lock;
	/**
	 * Bit mask read by the log helpers: 0x01 is error, 0x08 is info and 0x10 is verbose. The value
	 * 3 sets bits 0x01 and 0x02, so only logError output is printed.
	 */
	private int logFlags;
	private UsbManager usbManager;

	public HardwareInterface(HWType type) {
		reset();
		setHWType(type);

		lock = new ReentrantLock();

		logFlags = 3;
	}

	/**
	 * Returns true only when the interface is claimed; every other failure throws
	 * IllegalArgumentException instead of returning false.
	 */
	public boolean Init(UsbManager manager, UsbDevice device) {
		boolean rc = false;

		logInfo("HardwareInterface-Init");

		if (device != null && manager != null) {
			this.usbDevice = device;
			this.usbManager = manager;

			setDevObj(this.usbDevice);

			// get UsbInterface
			int intfCnt = usbDevice.getInterfaceCount();
			UsbInterface intf = null;
			// No break, so if several interfaces match, the last one is kept.
			for (int i = 0; i<intfCnt; i++){
				intf = usbDevice.getInterface(i);
				if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && intf.getInterfaceSubclass() == 0){
					this.usbInterface = intf;
					logInfo("Got UsbInterface : " + this.usbInterface.toString());
				}
			}
			if (usbInterface != null) {
				// get EndPoints of HW
				UsbEndpoint endpoint = null;
				int epCnt = usbInterface.getEndpointCount();
				// Later bulk endpoints overwrite earlier ones of the same direction; an
				// interrupt-IN endpoint is optional.
				for (int i = 0; i<epCnt; i++){
					endpoint = usbInterface.getEndpoint(i);

					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT){
							this.endpointOut = endpoint;
							logInfo("Got EndpointOut : " + this.endpointOut.toString());
						}
						else {
							this.endpointIn = endpoint;
							logInfo("Got EndpointIn : " + this.endpointIn.toString());
						}

					}
					else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
						if (endpoint.getDirection() == UsbConstants.USB_DIR_IN){
							this.endpointInterrupt = endpoint;
							logInfo("Got EndpointInterrupt : " + this.endpointInterrupt.toString());
						}
					}
				}

				if (this.endpointOut == null || this.endpointIn == null){
					logError("not all endpoints found");
					throw new IllegalArgumentException("not all endpoints found");
				}

				// create connection
				if (this.usbInterface != null) {
					// check permission
					if (!usbManager.hasPermission(this.usbDevice)) {
						throw new IllegalArgumentException("USB Device Permission denied");
					}

					UsbDeviceConnection conn = usbManager.openDevice(this.usbDevice);

					if (conn != null) {
						// Passing false means the interface is not forcibly detached from a kernel
						// driver; on failure the opened connection is closed before throwing.
						if (conn.claimInterface(this.usbInterface, false)) {
							this.connection = conn;
							rc = true;
						} else {
							conn.close();

							throw new IllegalArgumentException("Claim Interface Fail");
						}
					}
					else {
						throw new IllegalArgumentException("UsbDeviceConnection is null");
					}
				}

				// The interrupt request is bound to the connection just claimed, so it must come
				// after claimInterface succeeds.
				if (this.endpointInterrupt != null) {
					this.request = new UsbRequest();
					this.request.initialize(this.connection, this.endpointInterrupt);
				}

				initialized = true;
			}
			else {
				throw new IllegalArgumentException("UsbInterface is null");
			}
		}
		else {
			throw new IllegalArgumentException("UsbDevice or Manager is null");
		}

		return rc;
	}

	// Close Function
	public boolean Close() {
		boolean rc = false;

		logInfo("HardwareInterface-Close");

		// Cancels the interrupt request and releases the interface before closing the connection;
		// rc reflects only the release result.
		if (this.connection != null) {
			if (this.usbInterface != null) {
				if (this.request != null) {
					this.request.cancel();
					this.request.close();
				}

				if (!this.connection.releaseInterface(usbInterface)) {
					rc = false;
					logError("HW releaseInterface Fail!");
				}
				else {
					rc = true;
					logError("HW releaseInterface Successfully!");
				}

				this.usbInterface = null;
			}

			this.connection.close();
		}

		// reset does not clear devObj, so getmDevObj still returns the last device after Close.
		reset();

		return rc;
	}

	/**
	 * Splits the buffer into chunks of at most the OUT endpoint's max packet size. For example,
	 * with 64 and buffsize 150, it sends 64, 64 and 22 bytes, with countWritten going 64, 128,
	 * 192. With buffsize 0, the do-while still runs once and sends a zero-length transfer.
	 */
	public boolean Tx(byte[] pBuffToSend, int buffsize) {
		int bytesWritten = 0;
		byte[] pSendBuff;
		int ilen;
		int countWritten = 0;
		int maxPkLen = getMaxTxPkLength();

		logVerbose("HardwareInterface-Tx");

		if (!isReady()) {
			throw new IllegalArgumentException("Device is not initialed");
		}

		if (!lock.tryLock()) {
			return false;
		}

		pSendBuff = new byte[maxPkLen];

		do {
			ilen = 0;

			if ((countWritten + maxPkLen) >= buffsize) {
				ilen = buffsize - countWritten; // has to be less or equal max length
			} else {
				ilen = maxPkLen; // maxlength of endpoint
			}

			// Zeroes the reused packet buffer, although bulkTransfer sends only the first ilen
			// bytes.
			for (int j=0; j<maxPkLen; j++) {
				pSendBuff[j] = 0;
			}

			// copy remaining data to temporary buffer
			System.arraycopy(pBuffToSend, countWritten, pSendBuff, 0, ilen);

			for (int j=0; j<ilen; j++) {
				logVerbose("pBuffToSend["+ j + "]=" + Integer.toHexString(pSendBuff[j]));
			}

			//***Bulk Transfer***//
			bytesWritten = this.connection.bulkTransfer(this.endpointOut, pSendBuff, ilen, 1000000);

			// error handling if something went wrong
			if (bytesWritten < 0) {
				logError("bulk write error(" + bytesWritten + ") : " + this.endpointOut.toString());
				lock.unlock();

				return false;
			}

			//count for counting datas actually transmitted
			logVerbose("Bulk write " + Integer.toString(bytesWritten) + " bytes successfully");

			countWritten += maxPkLen; // TODO correct? when bytesWritten not max compared to ilen
		} while (countWritten < buffsize);

		lock.unlock();

		return true;
	}

	/**
	 * lengthOfArray is an in/out single-element array: it gives the maximum number of bytes to
	 * read and returns the count actually read.
	 */
	public boolean Rx(byte[] pBuff, int[] lengthOfArray) {
		int bytesRead = 0;

		logVerbose("HardwareInterface-Rx");

		if (!isReady()) {
			throw new IllegalArgumentException("Device is not initialed");
		}

		if (!lock.tryLock()) {
			return false;
		}

		//***Bulk Transfer***//
		try {
			bytesRead = this.connection.bulkTransfer(this.endpointIn, pBuff, lengthOfArray[0], 1000000);
		}
		catch(Exception e){
			logError("HW RX Exception : " + e.getMessage());
		}

		// error handling if something went wrong
		if (bytesRead < 0) {
			logError("bulk read error(" + bytesRead + ") : "+ this.endpointIn.toString());
			lock.unlock();

			return false;
		}

		logVerbose("Bulk Read " + Integer.toString(bytesRead) + " bytes successfully");

		for (int j=0; j<bytesRead; j++) {
			logVerbose("pBuffToSend["+ j + "]=" + Integer.toHexString(pBuff[j]));
		}

		lengthOfArray[0] = bytesRead; // always the buffsize that comes from device so no cutting off zeros possible

		lock.unlock();

		return true;
	}

	// getter to get Actual DeviceObject
	public Object getmDevObj() {
		return devObj;
	}

	// setter for devObj
	private void setDevObj(UsbDevice device) {
		this.devObj = device;
	}

	/**
	 * Ready means Init has completed and Close or reset has not run since then.
	 */
	private boolean isReady() {
		if (this.usbDevice == null||!initialized) {
			logError("Hardware Interface is not ready");

			return false;
		}

		return true;
	}

	// clear device state
	private void reset() {
		this.usbDevice = null;
		this.usbInterface = null;
		this.connection = null;
		this.request = null;
		this.endpointOut = null;
		this.endpointIn = null;
		this.endpointInterrupt = null;
		this.initialized = false;

		this.hwType = HWType.eEMPTY;
	}

	public HWType getHWType() {
		return hwType;
	}

	/**
	 * Accepts only the three listed types; any other value throws IllegalArgumentException.
	 */
	private void setHWType(HWType newHWType) {
		switch (newHWType) {
			case eEMPTY:
			case eUSB:
			case eRS232: {
				hwType = newHWType;
				break;
			}

			default: {
				throw new IllegalArgumentException("Hardware Interface HWType is invalid");
			}
		}
	}

	/**
	 * Reads the endpoint found by Init, so it needs a prior successful Init.
	 */
	public int getMaxTxPkLength() {
		return this.endpointOut.getMaxPacketSize();
	}

	public int getMaxRxPkLength() {
		return this.endpointIn.getMaxPacketSize();
	}

	private final static String HWLOGTAG = "SC-HW"; // define LOGTAG

	// log flags are only set in code
	private void logError(String message) {
		if ((logFlags & 0x01) != 0) {
			Log.e(HWLOGTAG, message);
		}
	}

	private void logVerbose(String message) {
		if ((logFlags & 0x10) != 0) {
			Log.d(HWLOGTAG, message);
		}
	}

	private void logInfo(String message){
		if ((logFlags & 0x08) != 0){
			Log.d(HWLOGTAG, message);
		}
	}
}
