/*
 * Runs the inherited reader tests on variant O with its own canvas field names.
 */
package reader;

public class OTest extends ReaderTest {
	protected String variant() {
		return "O";
	}

	protected String[] fields() {
		return new String[] {"state", "lineIndex", "linesPerPage", "lineCount"};
	}
}
