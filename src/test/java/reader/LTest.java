package reader;

public class LTest extends ReaderTest {
	protected String variant() {
		return "L";
	}
}
