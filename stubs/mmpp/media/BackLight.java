// Stand-in for the LG phone's backlight: each call prints one line.
package mmpp.media;

public class BackLight {
	public static void on(int duration) {
		System.out.println("BackLight.on(" + duration + ")");
	}

	public static void off() {
		System.out.println("BackLight.off()");
	}
}
