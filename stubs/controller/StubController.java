package controller;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in for the Bluetooth game controller (a device): a JSR-82 program that offers the
 * serial-port (btspp) service and sends the game a report for each line typed on its standard
 * input: "x y buttons battery" (x, y -100..100, negative left/up; buttons a bit mask, bit k = key
 * code k+1; battery 0..100). Missing fields keep their last value; "quit" or end of input stops it.
 * Its device name comes from the Bluetooth server's properties.
 */
public final class StubController implements Runnable {
	private final int[] report = { 0, 0, 0, 100 };
	private DataOutputStream out;
	private StreamConnection link;
	private StreamConnectionNotifier server;

	public static void main(String[] args) throws IOException {
		final StubController pad = new StubController();
		new Thread(pad).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				pad.stop();
			}
		});
		pad.serve(args.length > 0 ? args[0] : "Controller");
	}

	void serve(String service) throws IOException {
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		this.server = (StreamConnectionNotifier) Connector
				.open("btspp://localhost:0000110100001000800000805F9B34FB;name=" + service);
		System.out.println("controller " + local.getFriendlyName() + " (" + local.getBluetoothAddress()
				+ ") offers " + service);
		while (true) {
			StreamConnection c = this.server.acceptAndOpen();
			synchronized (this) {
				stop(this.link);
				this.link = c;
				this.out = c.openDataOutputStream();
			}
			System.out.println("connected");
			send();
		}
	}

	/** Reads the typed lines. */
	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
				type(line);
			}
		} catch (IOException e) {
		}
		System.exit(0);
	}

	/** One typed line: "x y buttons battery". */
	synchronized void type(String line) {
		try {
			StringTokenizer t = new StringTokenizer(line);
			for (int i = 0; i < 4 && t.hasMoreTokens(); i++) {
				this.report[i] = Integer.decode(t.nextToken()).intValue();
			}
			send();
		} catch (NumberFormatException e) {
			System.out.println("bad line: " + line);
		}
	}

	private synchronized void send() {
		if (this.out == null) {
			return;
		}
		try {
			for (int i = 0; i < 4; i++) {
				this.out.writeByte(this.report[i]);
			}
			this.out.flush();
			System.out.println("sent " + this.report[0] + " " + this.report[1] + " " + this.report[2] + " "
					+ this.report[3]);
		} catch (IOException e) {
			System.out.println("link lost");
			stop();
		}
	}

	/** Drops the link, as a controller switched off does. */
	synchronized void stop() {
		stop(this.link);
		this.link = null;
		this.out = null;
	}

	private static void stop(StreamConnection c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}
}
