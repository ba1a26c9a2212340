package device;

/**
 * Told by an AsyncState of its progress; may be called from any thread.
 */
public interface DeviceListener {
	void onNameChanged(String name);

	void onDeviceReady(AsyncState state);
}
