/*
 * MIDlet entry point that builds the game session and core, loads saved settings or defaults the
 * language, and sets the string table locale. It then wires input: an AxisInput is added to the
 * AppConfig dispatcher as an input source, and a GameKeyListener is attached to both the
 * dispatcher and the axis input. A Navigator opens screens on GameCore.canvas at start-up, from
 * the show, hide and threshold handlers, and on request. The static running flag tracks whether
 * play should be active. The held and pending key flags here are the shared state that
 * GameKeyListener reads and writes.
 */
package unnamed;

import event.HideEvent;
import event.ShowEvent;
import event.ThresholdEvent;
import app.text.StringTable;
import app.ui.Navigator;
import config.AppConfig;
import com.nokia.mid.ui.DeviceControl;
import device.DeviceInfo;
import input.AxisInput;

import javax.microedition.midlet.MIDlet;

public class GloftPOPC extends MIDlet {
	static GameSession engine;
	/**
	 * Set true in the constructor. It is cleared when start-up fails, when the dispatcher is not
	 * ready or on a hide, and set again on a show or a successful openControllerMenu.
	 */
	public static boolean running = false;
	public static boolean key1Held = false;
	public static boolean key2Held = false;
	public static boolean key3Held = false;
	public static boolean key4Held = false;
	public boolean pendingKey1 = false;
	public boolean pendingKey3 = false;
	public boolean pendingKey7 = false;
	public boolean pendingKey9 = false;
	/**
	 * False after any key release; the next press clears all held and pending key flags and sets
	 * this back to true.
	 */
	public static boolean keysCleared = false;
	private StringTable localeManager;
	private static AppConfig keyDispatcher;
	private static Navigator navigator;
	/**
	 * Makes the first startApp call do the device check and navigation just once; later calls only
	 * resume the canvas.
	 */
	private static boolean started = false;
	public static boolean flagK = false;

	public GloftPOPC() {
		// GameCore.midlet must be set before applyLocale runs, because applyLocale reaches the
		// locale manager through it.
		GameCore.midlet = this;
		engine = new GameSession();

		GameCore.initCore();
		running = true;

            // A first run forces language 0 (en-US) instead of loading saved settings.
            if (GameCore.isFirstRun()){
			GameCore.language = 0;
		
                    }else{
			GameCore.loadSettings();
                    }
			
                    this.applyLocale();
			
                    keyDispatcher = new AppConfig(1);
			
                    navigator = new Navigator(keyDispatcher, this);
			
			AxisInput input = new AxisInput();

		keyDispatcher.addInputSource(input);

		// Two separate listener instances share this MIDlet as their owner, so both read and write
		// the same pending and held key flags.
		keyDispatcher.addKeyListener(new GameKeyListener(this, null));

		input.addListener(new GameKeyListener(this, null));

		keyDispatcher.register(this);
            
                    new GameCore();
	}
	
            public void startApp(){
                // On the first call on a supported device, the next screen opens and running is
                // cleared if the dispatcher isn't ready. On an unsupported device, running is
                // cleared and the canvas is resumed.
                if (running && !started) {
                    started = true;
                    DeviceInfo info = DeviceInfo.forMidlet(GameCore.midlet);
                    if (info.isSupported()) {
                        navigator.openNext(GameCore.canvas);
                        if (!keyDispatcher.isReady()) {
                            running = false;
                            return;
                        }
                    } else {
                        running = false;
                        if (GameCore.canvas != null) {
                            GameCore.canvas.resume();
                            return;
                        }
                    }
                } else if (GameCore.canvas != null) {
                    GameCore.canvas.resume();
                }
            }
    
            public void pauseApp(){
                if (GameCore.canvas != null) {
                    GameCore.pause();
                }
                this.notifyPaused();
            }
    
            public void destroyApp(boolean unconditional){
                if (GameCore.canvas != null) {
                    // An exit timer of exactly 120000 is left as it is; any other value is reset
                    // to 0 before shutdown.
                    if (GameCore.exitTimer != 120000) {
                        GameCore.setExitTimer(0);
                    }
                    // A pending URL is handed to platformRequest before shutdown. If that throws,
                    // the URL stays set and only a message is printed.
                    if (GameCore.pendingUrl != null) {
                        try {
                            GameCore.midlet.platformRequest(GameCore.pendingUrl);
                            GameCore.pendingUrl = null;
                        } catch (Exception e) {
                            System.out.println("ERROR WHILE CONNECTING TO SERVER " + e);
                        }
                    }
                    GameCore.shutdown();
                }
                // notifyDestroyed is called even when no canvas exists.
                this.notifyDestroyed();
            }
    
	
	/**
	 * Opens the home screen, then sets running according to whether the dispatcher is ready.
	 */
	public static void openControllerMenu() {
		navigator.openHome(GameCore.canvas);

		if (!keyDispatcher.isReady()){
			running = false;
			return;
		}
		running = true;
	}

	public final void onShowEvent(ShowEvent event) {
		running = true;
	}

	public final void onHideEvent(HideEvent event) {
		running = false;
		// Only a final hide suspends the game and navigates back; a non-final hide just clears
		// running.
		if (!event.isFinal()) {
			return;
		}
		GameCore.suspendGame();

		navigator.openBack(GameCore.canvas);
	}

	public final void onThresholdEvent(ThresholdEvent event) {
		// Values above the threshold are ignored; at or below it, the home screen opens.
		if (event.value() > event.threshold()) {
			return;
		}
		navigator.openHome(GameCore.canvas);
	}

	public static boolean isRunning() {
		return running;
	}

	public static void flashLights() {
		// Sets light 0 to level 100 through DeviceControl.
		DeviceControl.setLights(0, 100);
	}

	/**
	 * Sets the StringTable locale from
	 * GameCore.language: 0->en-US, 1->fr-FR, 2->de-DE, 3->es-ES, 4->it-IT,
	 * 5->pt-BR, 6->pt-PT.
	 */
	public final void applyLocale() {
		// The setLocale calls go through GameCore.midlet rather than this, so they act on the
		// table stored here only when GameCore.midlet is this instance. A language outside 0-6
		// leaves the locale unchanged.
		this.localeManager = StringTable.getInstance();

		if (GameCore.language == 0) {
			GameCore.midlet.localeManager.setLocale("en-US");
		} else if (GameCore.language == 1) {
			GameCore.midlet.localeManager.setLocale("fr-FR");
		} else if (GameCore.language == 2) {
			GameCore.midlet.localeManager.setLocale("de-DE");
		} else if (GameCore.language == 3) {
			GameCore.midlet.localeManager.setLocale("es-ES");
		} else if (GameCore.language == 4) {
			GameCore.midlet.localeManager.setLocale("it-IT");
		} else if (GameCore.language == 5) {
			GameCore.midlet.localeManager.setLocale("pt-BR");
		} else if (GameCore.language == 6) {
			GameCore.midlet.localeManager.setLocale("pt-PT");
		}
	}

	public static void startController() {
		// Does nothing unless the dispatcher is ready. Any exception from start or openHome is
		// caught and ignored.
		if (!keyDispatcher.isReady()) {
			return;
		}
		try {
			keyDispatcher.start();

			navigator.openHome(GameCore.canvas);
		} catch (Exception e) {
		}
	}


}
