package com.nokia.mid.ui;

/**
 * Stand-in for the handset vendor's com.nokia.mid.ui.DeviceControl (not in MicroEmulator):
 * setLights prints and records what it was asked.
 */
public class DeviceControl {
	public static int light = -1;
	public static int level = -1;

	public static void setLights(int num, int lvl) {
		light = num;
		level = lvl;
		System.out.println("DeviceControl.setLights(" + num + ", " + lvl + ")");
	}
}
