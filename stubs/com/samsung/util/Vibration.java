// Stand-in for the Samsung phone's vibrator: each call prints one line.
package com.samsung.util;

public class Vibration {
	public static void start(int duration, int strength) {
		System.out.println("Vibration.start(" + duration + ", " + strength + ")");
	}
}
