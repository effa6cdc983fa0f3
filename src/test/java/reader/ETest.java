package reader;

public class ETest extends ReaderTest {
	protected String variant() {
		return "E";
	}
}
