/*
 * Runs the inherited reader tests on variant E, whose loading state is progress.
 */
package reader;

public class ETest extends ReaderTest {
	protected String variant() {
		return "E";
	}

	protected String[] fields() {
		return new String[] {"progress", "lineIndex", "linesPerPage", "lineCount"};
	}
}
