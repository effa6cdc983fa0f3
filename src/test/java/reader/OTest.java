package reader;

public class OTest extends ReaderTest {
	protected String variant() {
		return "O";
	}
}
