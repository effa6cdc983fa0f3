package reader;

public class STest extends ReaderTest {
	protected String variant() {
		return "S";
	}
}
