package config;

import event.AxisSource;
import event.HideEvent;
import event.KeyEvent;
import event.KeyListener;
import event.ShowEvent;
import event.ThresholdEvent;
import input.AxisInput;
import unnamed.GloftPOPC;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The controller: its Bluetooth link, and a reader thread that hands its reports on.
 * A report is 4 bytes: stick x, stick y (signed, -100..100, negative left/up), the buttons
 * (bit k held = key code k+1: 1 up, 2 down, 3 left, 4 right, 5..8 buttons) and the battery (0..100).
 */
public final class AppConfig implements AxisSource, Runnable {
	/** Battery level that counts as low. */
	public static final int LOW_BATTERY = 10;
	/** Reconnect tries after a loss, and the pause before each. */
	static final int RETRIES = 3;
	static final int RETRY_MS = 1000;
	/** Silence after which the peer is looked up. */
	static final int CHECK_MS = 1000;

	private final int id;
	private final Vector sources = new Vector(1);
	private final Vector keyListeners = new Vector(1);
	private GloftPOPC midlet;
	private String url;
	private StreamConnection link;
	private Thread reader;
	private long lastReport;
	private int x, y, buttons, battery = 100;

	public AppConfig(int id) {
		this.id = id;
	}

	public final void addInputSource(AxisInput source) {
		this.sources.addElement(source);
	}

	public final void addKeyListener(KeyListener listener) {
		this.keyListeners.addElement(listener);
	}

	public final void register(GloftPOPC midlet) {
		this.midlet = midlet;
	}

	public final synchronized boolean isReady() {
		return this.link != null;
	}

	/**
	 * Starts the reader thread on the open link.
	 */
	public final synchronized void start() throws IOException {
		if (this.link == null) {
			throw new IOException("no controller");
		}
		if (this.reader == null) {
			this.reader = new Thread(this);
			this.reader.start();
		}
	}

	/**
	 * Opens the link to a controller's serial-port service and starts delivering.
	 */
	public final boolean connect(String url) {
		close();
		try {
			StreamConnection c = (StreamConnection) Connector.open(url);
			synchronized (this) {
				this.link = c;
				this.url = url;
			}
			start();
		} catch (Exception e) {
			return false;
		}
		post(new ShowEvent());
		return true;
	}

	/**
	 * Closes the link; the reader then ends without a status event.
	 */
	public final void close() {
		StreamConnection c;
		synchronized (this) {
			c = this.link;
			this.link = null;
			this.url = null;
		}
		shut(c);
	}

	public final int axisX(int min, int max) {
		return min + (this.x + 100) * (max - min) / 200;
	}

	public final int axisY(int min, int max) {
		return min + (this.y + 100) * (max - min) / 200;
	}

	public final int sourceId() {
		return this.id;
	}

	public final void run() {
		StreamConnection c = current();
		while (c != null) {
			byte[] report = new byte[4];
			Thread watch = watch(c);
			try {
				DataInputStream in = c.openDataInputStream();
				try {
					while (true) {
						in.readFully(report);
						apply(report);
					}
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// lost: -1, an I/O error, or a peer found gone
			}
			watch.interrupt();
			c = reconnect(c);
		}
	}

	private synchronized StreamConnection current() {
		if (this.link == null) {
			this.reader = null;
		}
		return this.link;
	}

	/** A killed peer leaves read() blocked until a name lookup finds it gone: look it up after a silence. */
	private Thread watch(final StreamConnection c) {
		this.lastReport = System.currentTimeMillis();
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						Thread.sleep(CHECK_MS);
						if (System.currentTimeMillis() - lastReport >= CHECK_MS) {
							RemoteDevice.getRemoteDevice(c).getFriendlyName(true);
						}
					}
				} catch (InterruptedException e) {
				} catch (Throwable e) {
					shut(c);
				}
			}
		};
		t.start();
		return t;
	}

	private void apply(byte[] r) {
		this.lastReport = System.currentTimeMillis();
		this.x = r[0];
		this.y = r[1];
		int held = r[2] & 0xFF;
		int level = r[3];
		for (int i = 0; i < this.sources.size(); i++) {
			((AxisInput) this.sources.elementAt(i)).update(this);
		}
		for (int k = 0; k < 8; k++) {
			int bit = 1 << k;
			if ((held & bit) != (this.buttons & bit)) {
				KeyEvent e = new KeyEvent(this.id, -1, k + 1);
				for (int i = 0; i < this.keyListeners.size(); i++) {
					KeyListener l = (KeyListener) this.keyListeners.elementAt(i);
					if ((held & bit) != 0) {
						l.onPressed(e);
					} else {
						l.onReleased(e);
					}
				}
			}
		}
		this.buttons = held;
		if (level <= LOW_BATTERY && this.battery > LOW_BATTERY) {
			post(new ThresholdEvent(level, LOW_BATTERY));
		}
		this.battery = level;
	}

	/**
	 * After a loss: a hide, then a few tries to open the same service again. Gives the new
	 * link, or null after a final hide (or when the link was closed on purpose).
	 */
	private StreamConnection reconnect(StreamConnection lost) {
		String to;
		synchronized (this) {
			if (this.link != lost) {
				return current();
			}
			this.link = null;
			to = this.url;
		}
		shut(lost);
		release();
		post(new HideEvent(false));
		for (int i = 0; i < RETRIES; i++) {
			try {
				Thread.sleep(RETRY_MS);
				StreamConnection c = (StreamConnection) Connector.open(to);
				synchronized (this) {
					if (this.url != to) {
						shut(c);
						return current();
					}
					this.link = c;
				}
				post(new ShowEvent());
				return c;
			} catch (Exception e) {
			}
		}
		synchronized (this) {
			if (this.url != to) {
				return current();
			}
			this.url = null;
			this.reader = null;
		}
		post(new HideEvent(true));
		return null;
	}

	/** Releases whatever the lost controller held. */
	private void release() {
		byte[] r = { 0, 0, 0, (byte) this.battery };
		apply(r);
	}

	private void post(Object e) {
		GloftPOPC m = this.midlet;
		if (m == null) {
			return;
		}
		if (e instanceof ShowEvent) {
			m.onShowEvent((ShowEvent) e);
		} else if (e instanceof HideEvent) {
			m.onHideEvent((HideEvent) e);
		} else {
			m.onThresholdEvent((ThresholdEvent) e);
		}
	}

	private static void shut(StreamConnection c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}
}
