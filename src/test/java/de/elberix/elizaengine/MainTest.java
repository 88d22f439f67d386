package de.elberix.elizaengine;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Test of the console start.
 */
public class MainTest {

	/**
	 * The console greets, answers each line, and says farewell at a quit word.
	 *
	 * @throws Exception where the conversation fails
	 */
	@Test
	public void consoleConversationEndsAtQuitWord() throws Exception {
		// Kept to be restored in finally, so later tests use the real console.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// The last "Hallo" follows the quit word and is never answered.
			System.setIn(new ByteArrayInputStream("Hallo\nCiao\nHallo\n".getBytes(StandardCharsets.US_ASCII)));
			// Autoflush, and UTF-8 to match the decoding of the printed bytes.
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			Main.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// The trailing empty string stands for the line break after the last println.
		assertEquals(String.join(System.lineSeparator(), "WOMIT KANN ICH DIENEN ?", "WAS KANN ICH FÜR DICH TUN ?",
				"CIAO, ICH GEHE DANN JETZT ...", ""), printed.toString(StandardCharsets.UTF_8));
	}
}
