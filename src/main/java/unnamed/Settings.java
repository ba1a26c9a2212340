/*
 * Package-visible static option values with their start-up defaults; this class has no loading or
 * saving logic.
 */
package unnamed;

final class Settings {
	static boolean soundOn = false;

	static boolean vibrateOn = false;

	static boolean musicOn = true;

	static int volumeLevel = 2;

	static boolean debugMode = false;

	static int languageIndex = 0;

	static boolean showHints = true;

	static boolean skipIntro = false;

	static boolean fullScreen = true;

	static int difficulty = 2;

	static boolean autoSave = true;

	static boolean hardMode = false;

	static boolean cheatsEnabled = false;

	static boolean demoMode = false;

	static boolean trialMode = false;

	static boolean analyticsOn = true;
}
