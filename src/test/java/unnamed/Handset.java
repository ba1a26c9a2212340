package unnamed;

import java.io.File;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless 240x320 device, as the README's start does. The
 * record store lives under user.home, which the build points into target/, and starts empty.
 */
public final class Handset {
	/** What the first start found: no saved settings */
	static boolean firstRun;

	public static synchronized GloftPOPC start() throws Exception {
		if (GameCore.midlet == null) {
			File home = new File(System.getProperty("user.home"));
			if (home.getName().equals("test-home")) {
				delete(new File(home, ".microemulator"));
			}
			launch();
			firstRun = GameCore.isFirstRun();
		}
		return GameCore.midlet;
	}

	/** Exits the MIDlet as the emulator does, then starts it again on the same record store. */
	static synchronized GloftPOPC restart() throws Exception {
		GameCore.midlet.destroyApp(true);
		GameCore.paused = true;
		Thread.sleep(100);
		launch();
		return GameCore.midlet;
	}

	private static void launch() throws Exception {
		Game.mute = true;
		GameCore old = GameCore.canvas;
		Headless.main(new String[] {"--device", "device/device.xml", "--rms", "file", "--appclassloader", "system",
				"unnamed.GloftPOPC"});
		for (int i = 0; i < 200 && (GameCore.canvas == old || !GameCore.canvas.isShown()); i++) {
			Thread.sleep(50);
		}
	}

	/** Ends the loop and runs n updates by hand, keys latched before each. */
	static void step(int n) throws InterruptedException {
		if (GloftPOPC.engine != null) {
			GloftPOPC.engine = null;
			Thread.sleep(100);
		}
		for (int i = 0; i < n; i++) {
			GameCore.latchKeys();
			Game.update();
		}
	}

	private static void delete(File f) {
		File[] list = f.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			delete(list[i]);
		}
		f.delete();
	}
}
