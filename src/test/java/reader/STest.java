package reader;

public class STest extends ReaderTest {
	protected String variant() {
		return "S";
	}

	protected String[] fields() {
		return new String[] {"state", "lineIndex", "linesPerScreen", "lineCount"};
	}
}
