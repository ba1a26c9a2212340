package device;

import app.text.StringTable;
import config.AppConfig;
import platform.DeviceInfo;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;

/**
 * Walks the controller flow (search, pick, connect, result, loss) and keeps the node now shown;
 * idle, that is the StartState.
 */
public final class ConnectionManager {
	/** Lines of the string table (/zc-<locale>.txt). */
	static final int OK = 0, SELECT = 1, CANCEL = 2, BACK = 3, TITLE = 4, SEARCH = 5, SEARCHING = 6,
			PICK = 7, CONNECTING = 8, CONNECTED = 9, CONNECTED_TEXT = 10, FAILED = 11, FAILED_TEXT = 12,
			NONE = 13, NONE_TEXT = 14, LOST = 15, LOST_TEXT = 16;

	private static ConnectionManager instance;

	final AppConfig config;
	final DeviceInfo info;
	private final StartState start;
	private State current;
	private final Vector devices = new Vector();
	private final Vector names = new Vector();
	private MenuState picks;
	private String lastName;

	private ConnectionManager(AppConfig config, DeviceInfo info) {
		this.config = config;
		this.info = info;
		this.start = new StartState(this);
		this.current = this.start;
	}

	/** One manager per controller object (a MIDlet started again brings a new one). */
	public static synchronized ConnectionManager getInstance(AppConfig config, DeviceInfo info) {
		if (instance == null || instance.config != config) {
			instance = new ConnectionManager(config, info);
		}
		return instance;
	}

	public synchronized State getCurrentState() {
		return this.current;
	}

	static String text(int line, String arg) {
		return StringTable.getInstance().format(line, new Object[] { arg });
	}

	private synchronized State enter(State s) {
		this.current = s;
		return s;
	}

	State idle() {
		return enter(this.start);
	}

	/** The controller menu. */
	State home() {
		return enter(new MenuState(this, text(TITLE, null), new String[] { text(SEARCH, null) }));
	}

	State select(MenuState menu, int index) {
		if (menu != this.picks) {
			synchronized (this) {
				this.devices.removeAllElements();
				this.names.removeAllElements();
			}
			return enter(new AsyncState(this, text(SEARCHING, null), null));
		}
		RemoteDevice d;
		synchronized (this) {
			d = (RemoteDevice) this.devices.elementAt(index);
		}
		return enter(new AsyncState(this, text(CONNECTING, null), d));
	}

	/** Back: from the controllers found to the controller menu, from there to the game. */
	State back(MenuState menu) {
		return menu == this.picks ? home() : idle();
	}

	synchronized void add(RemoteDevice device, String name) {
		this.devices.addElement(device);
		this.names.addElement(name);
	}

	/** After the search: the controllers found, or a prompt that there is none. */
	State found() {
		String[] options;
		synchronized (this) {
			options = new String[this.names.size()];
			this.names.copyInto(options);
		}
		if (options.length == 0) {
			return enter(new Prompt(this, text(NONE, null), text(NONE_TEXT, null), 1));
		}
		this.picks = new MenuState(this, text(PICK, null), options);
		return enter(this.picks);
	}

	State connected(RemoteDevice device, boolean ok) {
		String name;
		synchronized (this) {
			int i = this.devices.indexOf(device);
			name = i < 0 ? device.getBluetoothAddress() : (String) this.names.elementAt(i);
		}
		if (ok) {
			this.lastName = name;
			return enter(new Prompt(this, text(CONNECTED, null), text(CONNECTED_TEXT, name), 0));
		}
		return enter(new Prompt(this, text(FAILED, null), text(FAILED_TEXT, name), 1));
	}

	/** After a final loss: a prompt that the controller was lost, then the game. */
	State lost() {
		if (this.config.isReady() || this.lastName == null) {
			return idle();
		}
		String name = this.lastName;
		this.lastName = null;
		return enter(new Prompt(this, text(LOST, null), text(LOST_TEXT, name), 1));
	}
}
