// Stand-in for the Samsung phone's backlight: each call prints one line.
package com.samsung.util;

public class LCDLight {
	public static void on(int duration) {
		System.out.println("LCDLight.on(" + duration + ")");
	}

	public static void off() {
		System.out.println("LCDLight.off()");
	}
}
