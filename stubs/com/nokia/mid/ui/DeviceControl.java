// Stand-in for the Nokia phone's light and vibrator control: each call prints one line.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}

	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
	}
}
