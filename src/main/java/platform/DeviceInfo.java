package platform;

import javax.bluetooth.LocalDevice;
import javax.microedition.midlet.MIDlet;

/**
 * Facts about the handset the MIDlet runs on.
 */
public class DeviceInfo {
	private final MIDlet midlet;

	protected DeviceInfo(MIDlet midlet) {
		this.midlet = midlet;
	}

	public static DeviceInfo fromMidlet(MIDlet m) {
		return new DeviceInfo(m);
	}

	/**
	 * True when a Bluetooth stack answers, so that a controller can be used.
	 */
	public boolean isSupported() {
		try {
			return LocalDevice.getLocalDevice() != null;
		} catch (Throwable e) {
			return false;
		}
	}
}
