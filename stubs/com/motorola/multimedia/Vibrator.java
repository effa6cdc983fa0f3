// Stand-in for the Motorola phone's vibrator: each call prints one line.
package com.motorola.multimedia;

public class Vibrator {
	public static void vibrateFor(int duration) {
		System.out.println("Vibrator.vibrateFor(" + duration + ")");
	}
}
