package de.elberix.elizaengine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console start: greets, answers each line read from standard input and says farewell at a quit word.
 */
public class Main {

	/**
	 * Holds the conversation on the console until a quit word or the end of input.
	 *
	 * @param args not used
	 * @throws IOException where standard input cannot be read
	 */
	public static void main(String[] args) throws IOException {
		// One engine for the whole session, so stored replies and reassembly turns carry from line
		// to line.
		ElizaEngine engine = new ElizaEngine(new Knowledge());
		System.out.println(engine.getGreeting());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		// At the end of input the loop ends without the farewell.
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			// Checked before answering, so a quit word gets only the farewell.
			if (engine.isQuit(line)) {
				System.out.println(engine.getFarewell());
				return;
			}
			System.out.println(engine.answer(line));
		}
	}
}
