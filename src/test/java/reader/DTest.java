package reader;

public class DTest extends ReaderTest {
	protected String variant() {
		return "D";
	}
}
