// Stand-in for the LG phone's vibrator: each call prints one line.
package mmpp.media;

public class Vibration {
	public static void start(int level, int duration) {
		System.out.println("Vibration.start(" + level + ", " + duration + ")");
	}
}
