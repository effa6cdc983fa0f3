package reader;

public class MTest extends ReaderTest {
	protected String variant() {
		return "M";
	}
}
