/*
 * Runs the inherited reader tests on variant L, whose canvas fields include ctIO and count.
 */
package reader;

public class LTest extends ReaderTest {
	protected String variant() {
		return "L";
	}

	protected String[] fields() {
		return new String[] {"ctIO", "lineIndex", "linesPerPage", "count"};
	}
}
