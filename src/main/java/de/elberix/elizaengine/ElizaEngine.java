package de.elberix.elizaengine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Engine that reads the rules table of a {@link Knowledge} once and answers typed lines from it.
 * One engine holds one conversation: the reassemblies taken and the replies stored.
 */
public class ElizaEngine {

	/**
	 * A part reference "(n)" in a reassembly.
	 */
	private static final Pattern PART = Pattern.compile("\\((\\d+)\\)");

	/**
	 * The greeting, from the "initial:" line.
	 */
	private String m_Greeting;

	/**
	 * The farewell, from the "final:" line.
	 */
	private String m_Farewell;

	/**
	 * The words that end the conversation, from the "quit:" lines.
	 */
	private final Set<String> m_QuitWords = new HashSet<>();

	/**
	 * Word replacements applied to the typed line, from the "pre:" lines; the first entry of a word counts.
	 */
	private final Map<String, String> m_Pre = new HashMap<>();

	/**
	 * Word replacements applied to each part a reply takes over, from the "post:" lines; the first entry of a word counts.
	 */
	private final Map<String, String> m_Post = new HashMap<>();

	/**
	 * For each word of a "synon:" line, the words of its group; the first group of a word counts.
	 */
	private final Map<String, List<String>> m_Synonyms = new HashMap<>();

	/**
	 * The rank of each key; the first key of a name counts.
	 */
	private final Map<String, Integer> m_Ranks = new HashMap<>();

	/**
	 * The decompositions of each key in table order; the first key of a name counts.
	 */
	private final Map<String, List<Decomposition>> m_Keys = new HashMap<>();

	/**
	 * Replies stored by memory decompositions, oldest first.
	 */
	private final Queue<String> m_Memory = new ArrayDeque<>();

	/**
	 * One "decomp:" line with its "reasmb:" lines.
	 */
	private static class Decomposition {

		/**
		 * The pattern's elements: words, "*" and "@W".
		 */
		private final String[] m_Pattern;

		/**
		 * Whether the reply is stored instead of given (pattern written with a leading "$").
		 */
		private final boolean m_Memory;

		/**
		 * The reassemblies in table order.
		 */
		private final List<String> m_Reassemblies = new ArrayList<>();

		/**
		 * Index of the reassembly to take next.
		 */
		private int m_Next;

		/**
		 * Reads a decomposition; a "*" written against a word is an element of its own.
		 *
		 * @param text the text of the "decomp:" line
		 */
		private Decomposition(String text) {
			// A leading "$" marks a memory decomposition and is not part of the pattern.
			m_Memory = text.startsWith("$");
			// Padding each "*" with spaces makes "BIN*" the two elements "BIN" and "*".
			m_Pattern = split((m_Memory ? text.substring(1) : text).replace("*", " * ")).toArray(new String[0]);
		}
	}

	/**
	 * Reads the rules table up to its null entry.
	 *
	 * @param knowledge the rules table to answer from
	 */
	public ElizaEngine(Knowledge knowledge) {
		// Both stay null until the first "key" and "decomp" lines, so a "decomp" line before any
		// "key", or a "reasmb" before any "decomp", throws NullPointerException.
		List<Decomposition> decompositions = null;
		Decomposition decomposition = null;
		// The table must end with a null entry; without one the loop runs past the array's end.
		for (int i = 0; knowledge.m_RulesTable[i] != null; i++) {
			String line = knowledge.m_RulesTable[i];
			// Every entry needs a colon; with none, indexOf gives -1 and substring(0, -1) throws.
			int colon = line.indexOf(':');
			String text = line.substring(colon + 1).trim();
			// At most two parts: the first word and the rest, so "pre" and "post" lines need a
			// word and a replacement.
			String[] words = text.split("\\s+", 2);
			switch (line.substring(0, colon)) {
				case "initial" -> m_Greeting = text;
				case "final" -> m_Farewell = text;
				case "quit" -> m_QuitWords.add(text);
				case "pre" -> m_Pre.putIfAbsent(words[0], words[1]);
				case "post" -> m_Post.putIfAbsent(words[0], words[1]);
				case "synon" -> {
					List<String> group = split(text);
					// Every word of a group maps to the same list, so "@W" for any member matches
					// the whole group.
					for (String word : group)
						m_Synonyms.putIfAbsent(word, group);
				}
				case "key" -> {
					// A fresh list even for a repeated key name, so the decompositions of a later
					// key with that name reach no key.
					decompositions = new ArrayList<>();
					m_Keys.putIfAbsent(words[0], decompositions);
					// A key without a rank gets 0; a rank that is not a number throws
					// NumberFormatException.
					m_Ranks.putIfAbsent(words[0], words.length > 1 ? Integer.parseInt(words[1]) : 0);
				}
				case "decomp" -> decompositions.add(decomposition = new Decomposition(text));
				case "reasmb" -> decomposition.m_Reassemblies.add(text);
			}
		}
	}

	/**
	 * @return the greeting, the table's "initial:" line
	 */
	public String getGreeting() {
		return m_Greeting;
	}

	/**
	 * @return the farewell, the table's "final:" line
	 */
	public String getFarewell() {
		return m_Farewell;
	}

	/**
	 * @param line a typed line
	 * @return whether the line is a quit word and so ends the conversation
	 */
	public boolean isQuit(String line) {
		// The line is compared as normalised words, so "Tschüss!" matches "TSCHÜSS", but only as
		// the whole line.
		return m_QuitWords.contains(String.join(" ", words(line)));
	}

	/**
	 * Answers a typed line: its keys are tried highest rank first, equal ranks in the line's order;
	 * where none answers, the oldest stored reply is given, else key "xnone" answers.
	 *
	 * @param line a typed line
	 * @return the reply, its lines separated by line breaks
	 */
	public String answer(String line) {
		// Split again after "pre", because a replacement may be several words.
		List<String> words = split(replace(words(line), m_Pre));
		List<String> keys = new ArrayList<>();
		for (String word : words)
			if (m_Keys.containsKey(word) && !keys.contains(word))
				keys.add(word);
		// List.sort is stable, so keys of equal rank keep the order they first appeared in the
		// line.
		keys.sort(Comparator.comparing(m_Ranks::get, Comparator.reverseOrder()));
		for (String key : keys) {
			String reply = answer(key, words);
			if (reply != null)
				return reply;
		}
		// The table must have an "xnone" key.
		return m_Memory.isEmpty() ? answer("xnone", words) : m_Memory.remove();
	}

	/**
	 * Answers with the decompositions of one key: the first that matches gives its next reassembly,
	 * a memory decomposition stores its reply and matching goes on.
	 *
	 * @param key the key's name
	 * @param words the words of the line after "pre"
	 * @return the reply, or null where no decomposition answers
	 */
	private String answer(String key, List<String> words) {
		// A "goto" target must be a key of the table, else there is no list to iterate.
		for (Decomposition decomposition : m_Keys.get(key)) {
			List<List<String>> parts = new ArrayList<>();
			if (!match(decomposition.m_Pattern, 0, words, 0, parts))
				continue;
			// Each decomposition needs at least one reassembly.
			String reassembly = decomposition.m_Reassemblies.get(decomposition.m_Next);
			// The rotation advances before a "goto" is followed, so a "goto" reassembly also takes
			// its turn.
			decomposition.m_Next = (decomposition.m_Next + 1) % decomposition.m_Reassemblies.size();
			if (reassembly.startsWith("goto "))
				return answer(reassembly.substring(5), words);
			// Part numbers start at 1: "(1)" is the first "*" or "@W"; quoteReplacement keeps "$"
			// and "\" in the words literal.
			String reply = PART.matcher(reassembly).replaceAll(part -> Matcher.quoteReplacement(
					replace(parts.get(Integer.parseInt(part.group(1)) - 1), m_Post)));
			// A "§", with one space before it, starts a new line of the reply.
			reply = reply.replaceAll(" ?§", System.lineSeparator());
			if (!decomposition.m_Memory)
				return reply;
			// A stored reply is not given, so the following decompositions are still tried.
			m_Memory.add(reply);
		}
		return null;
	}

	/**
	 * Matches words against a pattern, each "*" taking as few words as it can.
	 *
	 * @param pattern the pattern's elements
	 * @param p the first element still to match
	 * @param words the words of the line
	 * @param w the first word still to match
	 * @param parts receives the words taken by each "*" and "@W", in order
	 * @return whether the rest of the words matches the rest of the pattern
	 */
	private boolean match(String[] pattern, int p, List<String> words, int w, List<List<String>> parts) {
		// The pattern ends here, so it matches only if every word is used.
		if (p == pattern.length)
			return w == words.size();
		String element = pattern[p];
		if (element.equals("*")) {
			// end starts at w, so "*" tries zero words first: "* BIN *" on "ICH BIN MÜDE" takes
			// "ICH", then "MÜDE".
			for (int end = w; end <= words.size(); end++) {
				parts.add(words.subList(w, end));
				if (match(pattern, p + 1, words, end, parts))
					return true;
				// Undone on backtracking so parts holds only the elements of the match in
				// progress.
				parts.remove(parts.size() - 1);
			}
			return false;
		}
		if (w == words.size())
			return false;
		String word = words.get(w);
		if (!element.startsWith("@"))
			return element.equals(word) && match(pattern, p + 1, words, w + 1, parts);
		String synonym = element.substring(1);
		// A "@W" with no "synon" group matches only W itself.
		if (!m_Synonyms.getOrDefault(synonym, List.of(synonym)).contains(word))
			return false;
		parts.add(List.of(word));
		if (match(pattern, p + 1, words, w + 1, parts))
			return true;
		parts.remove(parts.size() - 1);
		return false;
	}

	/**
	 * Upper-cases a typed line, keeping ß, and splits it into words at every character that is not a letter or a digit.
	 *
	 * @param line a typed line
	 * @return its words
	 */
	private static List<String> words(String line) {
		StringBuilder upper = new StringBuilder();
		for (char c : line.toCharArray())
			upper.append(Character.isLetterOrDigit(c) ? Character.toUpperCase(c) : ' ');
		return split(upper.toString());
	}

	/**
	 * @param text words separated by white space
	 * @return the words
	 */
	private static List<String> split(String text) {
		// The filter drops the empty first word a leading space leaves; blank text gives an empty
		// list.
		return Arrays.stream(text.split("\\s+")).filter(word -> !word.isEmpty()).toList();
	}

	/**
	 * Replaces each word at most once.
	 *
	 * @param words the words
	 * @param replacements the replacement of each word that has one
	 * @return the replaced words joined by spaces
	 */
	private static String replace(List<String> words, Map<String, String> replacements) {
		// Each word is looked up once, so a replacement is never replaced again, and ICH and DU
		// can swap.
		return words.stream().map(word -> replacements.getOrDefault(word, word)).collect(Collectors.joining(" "));
	}
}
