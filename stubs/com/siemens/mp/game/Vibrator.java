// Stand-in for the Siemens phone's vibrator: each call prints one line.
package com.siemens.mp.game;

public class Vibrator {
	public static void triggerVibrator(int duration) {
		System.out.println("Vibrator.triggerVibrator(" + duration + ")");
	}
}
