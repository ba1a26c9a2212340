/*
 * Drives the MIDlet's controller menus end to end over BlueCove's emulated Bluetooth stack. The
 * class setup starts the emulator's RMI registry in this JVM on a free loopback port and launches
 * the MIDlet as device 0. Tests that need a controller start a second JVM running
 * controller.StubController as device 1 on the same registry, then feed it input lines through
 * type. Screens are reached by polling the current Displayable with await; pick and press drive
 * lists and commands as a user would. stopPad kills any controller left running and, if it was
 * linked, waits for the loss prompt and the canvas, so each test begins on the game.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.text.StringTable;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.rmi.Server;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import unnamed.GloftPOPC;
import unnamed.Handset;

/**
 * The controller flow through the MIDlet, its Navigator and screens, over BlueCove's emulated
 * stack (its server started here on a loopback port) with the stand-in controller of stubs/.
 */
public class ControllerFlowTest {
	/**
	 * The registry port that both this JVM and the controller process use, so they share one
	 * emulated stack.
	 */
	private static int port;
	/**
	 * The running controller process, or null when none was started or a test has already killed
	 * it and cleared the field.
	 */
	private Process pad;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// BlueCove's emulator server in this process, on a free loopback port
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public ServerSocket createServerSocket(int p) throws IOException {
				return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
			}

			public Socket createSocket(String host, int p) throws IOException {
				return new Socket(host, p);
			}
		});
		// Port 0 makes the system choose a free port; the socket is closed at once so that
		// Server.start can bind that number.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = s.getLocalPort();
		s.close();
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		Server.start(String.valueOf(port));
		// These properties are set before the MIDlet's Bluetooth stack starts; device 0 here and
		// device 1 in startPad keep the two ends apart.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
		System.setProperty("bluecove.deviceID", "0");
		// When another test class has already started the MIDlet in this JVM, it is not started
		// again; BlueCove's current stack is shut down instead, so that the emulator settings
		// above apply when it is next used.
		if (MIDletBridge.getCurrentMIDlet() == null) {
			Handset.start();
		} else {
			BlueCoveImpl.shutdown();
		}
		// Setup ends only once the game canvas is current, allowing up to ten seconds.
		await(Canvas.class, null, 10000);
	}

	@After
	public void stopPad() throws Exception {
		if (this.pad != null) {
			// The link is read before the kill because losing the controller turns isRunning
			// false.
			boolean linked = GloftPOPC.isRunning();
			this.pad.destroy();
			this.pad.waitFor();
			if (linked) {
				await(DetailScreen.class, "Controller lost", 10000);
				await(Canvas.class, null, 5000);
			}
		}
		// textsFollowTheLocale switches to French, and later tests match English titles.
		StringTable.getInstance().setLocale("en-US");
	}

	static Displayable screen() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/**
	 * Polls every 50 ms; a null title accepts any title. On timeout the error names the screen and
	 * title that were shown instead.
	 */
	static Displayable await(Class type, String title, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Displayable s = screen();
			if (type.isInstance(s) && (title == null || title.equals(s.getTitle()))) {
				return s;
			}
		}
		throw new AssertionError("no " + type.getName() + " '" + title + "', but " + screen() + " '" + screen().getTitle() + "'");
	}

	/**
	 * Reads a private Command field declared on the screen's own class and passes it to the
	 * screen's commandAction, as a soft key would, so the screen must implement CommandListener.
	 */
	static void press(Displayable s, String command) throws Exception {
		Field f = s.getClass().getDeclaredField(command);
		f.setAccessible(true);
		((CommandListener) s).commandAction((Command) f.get(s), s);
	}

	/**
	 * Requires the wanted item to be the first entry, then selects index 0 and fires the list's
	 * select command.
	 */
	static void pick(String title, String item) throws Exception {
		List menu = (List) await(MenuScreen.class, title, 6000);
		assertEquals(item, menu.getString(0));
		menu.setSelectedIndex(0, true);
		press(menu, "selectCommand");
	}

	/** The stand-in controller, as the README starts it. */
	void startPad() throws Exception {
		// The same java binary and class path as this JVM; error output is merged so the single
		// reader below sees it.
		this.pad = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistryHost=127.0.0.1", "-Dbluecove.emu.rmiRegistryPort=" + port,
				"-Dbluecove.deviceID=1", "controller.StubController" }).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(this.pad.getInputStream()));
		// Blocks until the controller prints a line containing "offers", meaning it is ready to be
		// found by a search.
		for (String line = ""; line.indexOf("offers") < 0; line = out.readLine()) {
			assertNotNull(line);
		}
	}

	void type(String line) throws IOException {
		// Flushing sends each line at once, so the controller acts on it while the test waits.
		this.pad.getOutputStream().write((line + "\n").getBytes());
		this.pad.getOutputStream().flush();
	}

	void connect() throws Exception {
		startPad();
		GloftPOPC.openControllerMenu();
		pick("Controller", "Search for controllers");
		ProgressScreen p = (ProgressScreen) await(ProgressScreen.class, "Searching...", 2000);
		// Up to 60 polls of 50 ms, about three seconds, for the search to report "Game Pad" on the
		// progress screen.
		for (int i = 0; i < 60 && !"Game Pad".equals(ProgressScreen.getMessageItem(p).getText()); i++) {
			Thread.sleep(50);
		}
		assertEquals("Game Pad", ProgressScreen.getMessageItem(p).getText());
		pick("Select a controller", "Game Pad");
		await(DetailScreen.class, "Connected", 6000);
		await(Canvas.class, null, 5000);
	}

	static void awaitFlag(Field flag, boolean value) throws Exception {
		// Up to 100 polls of 20 ms, two seconds in all; the assertion message is the field's name.
		for (int i = 0; i < 100 && flag.getBoolean(null) != value; i++) {
			Thread.sleep(20);
		}
		assertEquals(flag.getName(), value, flag.getBoolean(null));
	}

	@Test
	public void searchPickConnectAndBackToTheGame() throws Exception {
		connect();
		assertTrue(GloftPOPC.isRunning());
	}

	@Test
	public void stickAndButtonsActAsKeys() throws Exception {
		connect();
		Field left = GloftPOPC.class.getField("key3Held");
		Field up = GloftPOPC.class.getField("key1Held");
		// A first value of -80 holds key3Held; a third value of 1 then releases it and holds
		// key1Held; all zeros release both.
		type("-80 0 0 100");
		awaitFlag(left, true);
		type("0 0 1 100");
		awaitFlag(left, false);
		awaitFlag(up, true);
		type("0 0 0 100");
		awaitFlag(up, false);
	}

	@Test
	public void searchWithNoControllerEndsInAPrompt() throws Exception {
		// No controller process runs here, so the search ends on the "No controller" prompt.
		GloftPOPC.openControllerMenu();
		pick("Controller", "Search for controllers");
		Displayable p = await(DetailScreen.class, "No controller", 8000);
		press(p, "backCommand");
		await(Canvas.class, null, 1000);
	}

	@Test
	public void cancelStopsTheSearch() throws Exception {
		startPad();
		GloftPOPC.openControllerMenu();
		pick("Controller", "Search for controllers");
		// Cancelling returns to the Controller menu; four seconds later the menu must still be
		// current, so the stopped search pushed no late result.
		press(await(ProgressScreen.class, "Searching...", 2000), "actionCommand");
		await(MenuScreen.class, "Controller", 1000);
		Thread.sleep(4000);
		Displayable menu = await(MenuScreen.class, "Controller", 100);
		press(menu, "backCommand");
		await(Canvas.class, null, 1000);
	}

	@Test
	public void aLostControllerGivesThePromptThenTheGame() throws Exception {
		connect();
		this.pad.destroy();
		// Cleared so that stopPad does not wait a second time for the loss prompt.
		this.pad = null;
		await(DetailScreen.class, "Controller lost", 10000);
		assertFalse(GloftPOPC.isRunning());
		await(Canvas.class, null, 5000);
		// A second connection after a loss must succeed.
		connect();
		assertTrue(GloftPOPC.isRunning());
	}

	@Test
	public void aControllerGoneBeforeItIsPickedGivesTheFailurePrompt() throws Exception {
		startPad();
		GloftPOPC.openControllerMenu();
		pick("Controller", "Search for controllers");
		await(MenuScreen.class, "Select a controller", 6000);
		// The controller is killed after it is listed but before it is picked, so the connection
		// attempt fails.
		this.pad.destroy();
		this.pad.waitFor();
		this.pad = null;
		pick("Select a controller", "Game Pad");
		await(DetailScreen.class, "Connection failed", 6000);
		await(Canvas.class, null, 5000);
		assertFalse(GloftPOPC.isRunning());
	}

	@Test
	public void aLowBatteryOpensTheMenuOnce() throws Exception {
		connect();
		// A fourth value of 5 opens the Controller menu; after backing out, a lower value of 4
		// must leave the canvas current.
		type("0 0 0 5");
		press(await(MenuScreen.class, "Controller", 2000), "backCommand");
		await(Canvas.class, null, 1000);
		type("0 0 0 4");
		Thread.sleep(500);
		await(Canvas.class, null, 100);
	}

	@Test
	public void textsFollowTheLocale() throws Exception {
		String[] locales = { "en-US", "fr-FR", "de-DE", "es-ES", "it-IT", "pt-BR", "pt-PT" };
		for (int i = 0; i < locales.length; i++) {
			StringTable.getInstance().setLocale(locales[i]);
			// In each locale string 16 formats with one argument and string 17 is absent.
			assertNotNull(locales[i], StringTable.getInstance().format(16, new Object[] { "x" }));
			assertNull(locales[i], StringTable.getInstance().get(17));
		}
		StringTable.getInstance().setLocale("fr-FR");
		GloftPOPC.openControllerMenu();
		Displayable menu = await(MenuScreen.class, "Manette", 1000);
		assertEquals("Rechercher des manettes", ((List) menu).getString(0));
		press(menu, "backCommand");
		await(Canvas.class, null, 1000);
	}

	@Test
	public void aPromptShownAgainClosesOnlyOnItsNewTimeout() throws Exception {
		GloftPOPC.openControllerMenu();
		pick("Controller", "Search for controllers");
		await(DetailScreen.class, "No controller", 8000);
		// The prompt is shown again two seconds after it first appeared; 1.5 seconds later it must
		// still be current, so its closing time restarted, and it then closes within three
		// seconds.
		Thread.sleep(2000);
		GloftPOPC.openControllerMenu();
		Thread.sleep(1500);
		await(DetailScreen.class, "No controller", 100);
		await(Canvas.class, null, 3000);
	}

	@Test
	public void backFromTheControllersFoundGoesToTheMenu() throws Exception {
		startPad();
		GloftPOPC.openControllerMenu();
		pick("Controller", "Search for controllers");
		// Back from the found list returns to the Controller menu rather than to the game.
		press(await(MenuScreen.class, "Select a controller", 6000), "backCommand");
		press(await(MenuScreen.class, "Controller", 1000), "backCommand");
		await(Canvas.class, null, 1000);
	}
}
