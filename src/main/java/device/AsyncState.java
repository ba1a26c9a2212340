package device;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Work in progress over JSR-82: the inquiry for controllers (each name found is told as it
 * comes), or the connection to the one picked (service search for the serial port, then the link).
 */
public final class AsyncState extends State implements DiscoveryListener, Runnable {
	/** The serial-port service class. */
	static final UUID SERIAL_PORT = new UUID(0x1101);

	private final RemoteDevice target;
	private DiscoveryAgent agent;
	private DeviceListener listener;
	private String message = "";
	private String url;
	private int searchId = -1;
	private boolean searching;
	private boolean pending = true;
	private boolean told;
	private boolean cancelled;
	private boolean connected;
	private State next;

	/** target: the controller to connect to, or null to search. */
	AsyncState(ConnectionManager manager, String label, RemoteDevice target) {
		super(manager, label);
		this.target = target;
		new Thread(this).start();
	}

	/** Label of the cancel command. */
	public static String defaultText() {
		return ConnectionManager.text(ConnectionManager.CANCEL, null);
	}

	public int getStateCode() {
		return 2;
	}

	public synchronized boolean hasPending() {
		return this.pending;
	}

	public void setListener(DeviceListener l) {
		String text;
		boolean ready;
		synchronized (this) {
			this.listener = l;
			text = this.message;
			ready = !this.pending && !this.told && !this.cancelled;
			this.told |= ready;
		}
		l.onNameChanged(text);
		if (ready) {
			l.onDeviceReady(this);
		}
	}

	/** Cancel: stops the work and goes back to the controller menu. */
	public State advance() {
		DiscoveryAgent a;
		synchronized (this) {
			if (!this.pending || this.cancelled) {
				return null;
			}
			this.cancelled = true;
			a = this.agent;
		}
		if (a != null) {
			if (this.target == null) {
				a.cancelInquiry(this);
			} else {
				a.cancelServiceSearch(this.searchId);
			}
		}
		return this.manager.home();
	}

	/** The result once the work is done. */
	public synchronized State getResult() {
		if (this.next == null) {
			this.next = this.target == null ? this.manager.found() : this.manager.connected(this.target, this.connected);
		}
		return this.next;
	}

	public void run() {
		try {
			DiscoveryAgent a = LocalDevice.getLocalDevice().getDiscoveryAgent();
			synchronized (this) {
				this.agent = a;
				if (!this.cancelled) {
					this.searching = true;
					if (this.target == null) {
						a.startInquiry(DiscoveryAgent.GIAC, this);
					} else {
						this.searchId = a.searchServices(null, new UUID[] { SERIAL_PORT }, this.target, this);
					}
				}
				while (this.searching) {
					wait();
				}
			}
			if (this.url != null && !isCancelled()) {
				this.connected = this.manager.config.connect(this.url);
				if (isCancelled()) {
					this.manager.config.close();
				}
			}
		} catch (Exception e) {
			// no stack or no answer: nothing found, not connected
		}
		DeviceListener l;
		synchronized (this) {
			this.pending = false;
			l = this.cancelled || this.told ? null : this.listener;
			this.told |= l != null;
		}
		if (l != null) {
			l.onDeviceReady(this);
		}
	}

	private synchronized boolean isCancelled() {
		return this.cancelled;
	}

	private synchronized void done() {
		this.searching = false;
		notifyAll();
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
		String name;
		try {
			name = device.getFriendlyName(false);
		} catch (Exception e) {
			name = device.getBluetoothAddress();
		}
		DeviceListener l;
		synchronized (this) {
			if (this.cancelled) {
				return;
			}
			this.manager.add(device, name);
			this.message = name;
			l = this.listener;
		}
		if (l != null) {
			l.onNameChanged(name);
		}
	}

	public void inquiryCompleted(int type) {
		done();
	}

	public synchronized void servicesDiscovered(int id, ServiceRecord[] records) {
		if (this.url == null && records.length > 0) {
			this.url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}
	}

	public void serviceSearchCompleted(int id, int type) {
		done();
	}
}
