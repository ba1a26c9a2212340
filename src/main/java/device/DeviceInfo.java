package device;

import javax.microedition.midlet.MIDlet;

/**
 * The handset facts of platform.DeviceInfo under the name the MIDlet uses.
 */
public final class DeviceInfo extends platform.DeviceInfo {
	private DeviceInfo(MIDlet midlet) {
		super(midlet);
	}

	public static DeviceInfo forMidlet(MIDlet m) {
		return new DeviceInfo(m);
	}
}
