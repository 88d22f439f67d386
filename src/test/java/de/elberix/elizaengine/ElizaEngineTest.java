package de.elberix.elizaengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests of the engine answering from the German rules table.
 */
public class ElizaEngineTest {

	/**
	 * The engine under test, with a fresh conversation for each test.
	 */
	private final ElizaEngine m_Engine = new ElizaEngine(new Knowledge());

	/**
	 * A key's decomposition gives its reassemblies in turn, with parts taken over through "post".
	 */
	@Test
	public void keywordReplyTakesPartsThroughPost() {
		// @TRAURIG matches a synonym, BIN* is BIN and a * of its own
		assertEquals("ES TUT MIR LEID ZU HÖREN, DASS DU SAUER BIST.", m_Engine.answer("Ich bin sauer"));
		// Same decomposition as the line before, so its next reassembly answers.
		assertEquals("DENKST DU, ICH KANN DIR HELFEN, NICHT MEHR TRAURIG ZU SEIN ?", m_Engine.answer("Ich bin traurig"));
		// pre: MASCHINE becomes key COMPUTER
		assertEquals("BEREITEN DIR COMPUTER UNBEHAGEN ?", m_Engine.answer("Die Maschine ist kaputt"));
		// decompositions are written as "pre" leaves the line: WENN stays, ERINNERST becomes ERINNERE
		assertEquals("HÄLTST DU ES FÜR WAHRSCHEINLICH, DASS DU REICH WÄRE ?", m_Engine.answer("Wenn ich reich wäre"));
		assertEquals("DACHTEST DU, ICH VERGESSE AN PARIS ?", m_Engine.answer("Erinnerst du dich an Paris?"));
		// DUMM (rank 50) before DU (rank 0)
		assertEquals("DUMMHEIT, DIE MAN BEI DEN ANDERN SIEHT, WIRKT MEIST ERHEBEND AUFS GEMÜT.", m_Engine.answer("Du bist dumm"));
		// ICH before BIN in the line's order; the first * takes no word; post swaps ICH and BIN once each
		assertEquals("SPRICHST DU MIT MIR, WEIL DU MÜDE DU BIST KRANK BIST ?", m_Engine.answer("Ich bin müde, ich bin krank"));
		// The "§" in the reassembly becomes this line break.
		assertEquals("GAR MANCHER SCHWIERIGKEIT ENTWEICHT" + System.lineSeparator()
				+ "MAN DURCH DAS HÜBSCHE WORT \"VIELLEICHT\".", m_Engine.answer("vielleicht"));
	}

	/**
	 * A "goto" answers the same line with the named key.
	 */
	@Test
	public void gotoAnswersWithTheNamedKey() {
		// ICH goes to DU, whose part MAGST becomes MAG and not MÖGEN
		assertEquals("GEFÄLLT DIR DIE VORSTELLUNG, ICH MAG DICH ?", m_Engine.answer("Ich glaube, du magst mich"));
		assertEquals("WIRKLICH ?", m_Engine.answer("Ich war krank"));
		assertEquals("IN WELCHER HINSICHT ?", m_Engine.answer("Du erinnerst mich an meinen Vater"));
	}

	/**
	 * A memory decomposition stores its reply for a line no key answers; then "xnone" answers.
	 */
	@Test
	public void memoryIsRecalledBeforeXnone() {
		// The memory decomposition stores a reply and a later decomposition gives this one.
		assertEquals("DEIN AUTO IST KAPUTT ?", m_Engine.answer("Mein Auto ist kaputt"));
		// No key answers, so the stored reply is given.
		assertEquals("SPRECHEN WIR WEITER DARÜBER, WARUM DEIN AUTO IST KAPUTT.", m_Engine.answer("Das Wetter ist schön"));
		// The memory is now empty, so "xnone" answers.
		assertEquals("ICH BIN MIR NICHT SICHER, OB ICH DICH GANZ RICHTIG VERSTEHE.", m_Engine.answer("Das Wetter ist schön"));
	}

	/**
	 * A quit word ends the conversation only as the whole line.
	 */
	@Test
	public void quitWordEndsTheConversation() {
		assertTrue(m_Engine.isQuit("Tschüss!"));
		assertFalse(m_Engine.isQuit("Tschüss sagt man"));
	}
}
