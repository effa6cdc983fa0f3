// Stand-in for the Motorola phone's backlight: each call prints one line.
package com.motorola.multimedia;

public class Lighting {
	public static void backlightOn() {
		System.out.println("Lighting.backlightOn()");
	}

	public static void backlightOff() {
		System.out.println("Lighting.backlightOff()");
	}
}
