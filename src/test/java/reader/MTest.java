/*
 * Runs the inherited reader tests on variant M, whose top line is topLine.
 */
package reader;

public class MTest extends ReaderTest {
	protected String variant() {
		return "M";
	}

	protected String[] fields() {
		return new String[] {"state", "topLine", "linesPerPage", "lineCount"};
	}
}
