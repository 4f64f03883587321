package webserviceclient;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.regex.Pattern;

/**
 * <b>FBMSDictionary</b><br>
 * Spell check dictionary read from a Hunspell style pair of jar entries: the word list (.dic, "word/flags")
 * and the affix rules (.aff, simple PFX/SFX rules with strip, add and condition).
 * Suggestions for an unknown word are the known words within a small edit distance.
 */
public class FBMSDictionary
{
	/** Maximal edit distance of a suggestion. */
	private static final int maxDistance = 2;
	/** Maximal number of suggestions. */
	private static final int maxNumberOfSuggestions = 15;

	/** Name of the dictionary (e.g. en_US). */
	private String dicName = "";
	/** All known word forms. */
	private HashSet<String> words = new HashSet<String>();
	/** Words added by the user (ignored words). */
	private HashSet<String> userDefinedWords = new HashSet<String>();
	/** Suggestions for the last unknown word by edit distance. */
	private TreeMap<Integer, TreeSet<String>> suggestions = new TreeMap<Integer, TreeSet<String>>();

	/** One affix rule of the .aff file. */
	private static class AffixRule
	{
		boolean isPrefix;
		boolean crossProduct;
		String strip;
		String add;
		Pattern condition;
	}

	/**
	 * Constructs a dictionary from its jar entries.
	 * @param dicName Name of the dictionary.
	 * @param dicFileJarEntry The word list (.dic).
	 * @param dicRuleFileJarEntry The affix rules (.aff).
	 * @return The constructed FBMSDictionary instance.
	 */
	public static FBMSDictionary construct(String dicName, JarEntry dicFileJarEntry, JarEntry dicRuleFileJarEntry) throws Throwable
	{
		FBMSDictionary dic = new FBMSDictionary();
		dic.dicName = dicName;
		HashMap<String, ArrayList<AffixRule>> rules = new HashMap<String, ArrayList<AffixRule>>();
		String[] flagType = new String[]{""};
		Charset charset = readRules(readEntry(dicRuleFileJarEntry), rules, flagType);
		readWords(new String(readEntry(dicFileJarEntry), charset), rules, flagType[0], dic);
		return dic;
	}

	private static byte[] readEntry(JarEntry jarEntry) throws Throwable
	{
		InputStream is = null;
		try
		{
			is = GeneralHelper.webServiceClientJarFile.getInputStream(jarEntry);
			return is.readAllBytes();
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}
	}

	private static String[] splitLine(String line)
	{
		int commentIndex = line.indexOf('#');
		if (commentIndex >= 0)
		{
			line = line.substring(0, commentIndex);
		}
		line = line.trim();
		if (line.isEmpty())
		{
			return new String[0];
		}
		return line.split("\\s+");
	}

	/* reads the affix rules; returns the charset of both files (SET) */
	private static Charset readRules(byte[] content, HashMap<String, ArrayList<AffixRule>> rules, String[] flagType)
	{
		Charset charset = GeneralHelper.utf8Charset;
		String text = new String(content, GeneralHelper.iso_8859_1Charset);
		for (String line : text.split("\r\n|\r|\n"))
		{
			String[] tokens = splitLine(line);
			if (tokens.length >= 2 && tokens[0].equals("SET"))
			{
				try
				{
					charset = Charset.forName(tokens[1]);
				}
				catch (Throwable t)
				{
				}
			}
		}
		text = new String(content, charset);
		HashMap<String, Boolean> crossProducts = new HashMap<String, Boolean>();
		for (String line : text.split("\r\n|\r|\n"))
		{
			String[] tokens = splitLine(line);
			if (tokens.length == 0)
			{
				continue;
			}
			if (tokens[0].equals("FLAG") && tokens.length >= 2)
			{
				flagType[0] = tokens[1];
				continue;
			}
			if (!tokens[0].equals("PFX") && !tokens[0].equals("SFX"))
			{
				continue;
			}
			boolean isPrefix = tokens[0].equals("PFX");
			String flag = tokens.length > 1 ? tokens[1] : "";
			String key = tokens[0] + flag;
			if (tokens.length == 4 && !crossProducts.containsKey(key) && (tokens[2].equals("Y") || tokens[2].equals("N")))
			{
				// header: PFX/SFX flag cross_product number_of_rules
				crossProducts.put(key, tokens[2].equals("Y"));
				continue;
			}
			if (tokens.length < 4)
			{
				continue;
			}
			AffixRule rule = new AffixRule();
			rule.isPrefix = isPrefix;
			Boolean crossProduct = crossProducts.get(key);
			rule.crossProduct = crossProduct != null && crossProduct;
			rule.strip = tokens[2].equals("0") ? "" : tokens[2];
			String add = tokens[3];
			int slashIndex = add.indexOf('/');
			if (slashIndex >= 0)
			{
				add = add.substring(0, slashIndex);
			}
			rule.add = add.equals("0") ? "" : add;
			String condition = tokens.length > 4 ? tokens[4] : ".";
			try
			{
				rule.condition = Pattern.compile(isPrefix ? "^(" + condition + ").*" : ".*(" + condition + ")$", Pattern.DOTALL);
			}
			catch (Throwable t)
			{
				continue;
			}
			ArrayList<AffixRule> flagRules = rules.get(flag);
			if (flagRules == null)
			{
				flagRules = new ArrayList<AffixRule>();
				rules.put(flag, flagRules);
			}
			flagRules.add(rule);
		}
		return charset;
	}

	private static ArrayList<String> getFlags(String flags, String flagType)
	{
		ArrayList<String> result = new ArrayList<String>();
		if (flagType.equals("num"))
		{
			for (String flag : flags.split(","))
			{
				if (!flag.isEmpty())
				{
					result.add(flag);
				}
			}
		}
		else if (flagType.equals("long"))
		{
			for (int i = 0; i + 1 < flags.length(); i += 2)
			{
				result.add(flags.substring(i, i + 2));
			}
		}
		else
		{
			for (int i = 0; i < flags.length(); i = flags.offsetByCodePoints(i, 1))
			{
				result.add(new String(Character.toChars(flags.codePointAt(i))));
			}
		}
		return result;
	}

	/* reads the word list and adds every word with all forms of its affix rules */
	private static void readWords(String text, HashMap<String, ArrayList<AffixRule>> rules, String flagType, FBMSDictionary dic)
	{
		boolean firstLine = true;
		for (String line : text.split("\r\n|\r|\n"))
		{
			String entry = line.trim();
			if (entry.isEmpty() || entry.startsWith("#"))
			{
				continue;
			}
			int spaceIndex = indexOfWhitespace(entry);
			if (spaceIndex > 0)
			{
				entry = entry.substring(0, spaceIndex);
			}
			if (firstLine)
			{
				firstLine = false;
				if (isNumber(entry))
				{
					// approximate number of words
					continue;
				}
			}
			String word = entry;
			String flags = "";
			int slashIndex = entry.indexOf('/');
			while (slashIndex > 0 && entry.charAt(slashIndex - 1) == '\\')
			{
				slashIndex = entry.indexOf('/', slashIndex + 1);
			}
			if (slashIndex > 0)
			{
				word = entry.substring(0, slashIndex).replace("\\/", "/");
				flags = entry.substring(slashIndex + 1);
			}
			dic.words.add(word);
			if (flags.isEmpty())
			{
				continue;
			}
			ArrayList<String> wordFlags = getFlags(flags, flagType);
			ArrayList<String> crossSuffixForms = new ArrayList<String>();
			for (String flag : wordFlags)
			{
				ArrayList<AffixRule> flagRules = rules.get(flag);
				if (flagRules == null)
				{
					continue;
				}
				for (AffixRule rule : flagRules)
				{
					if (rule.isPrefix || !word.endsWith(rule.strip) || !rule.condition.matcher(word).matches())
					{
						continue;
					}
					String form = word.substring(0, word.length() - rule.strip.length()) + rule.add;
					dic.words.add(form);
					if (rule.crossProduct)
					{
						crossSuffixForms.add(form);
					}
				}
			}
			for (String flag : wordFlags)
			{
				ArrayList<AffixRule> flagRules = rules.get(flag);
				if (flagRules == null)
				{
					continue;
				}
				for (AffixRule rule : flagRules)
				{
					if (!rule.isPrefix || !word.startsWith(rule.strip) || !rule.condition.matcher(word).matches())
					{
						continue;
					}
					dic.words.add(rule.add + word.substring(rule.strip.length()));
					if (rule.crossProduct)
					{
						for (String suffixForm : crossSuffixForms)
						{
							if (suffixForm.startsWith(rule.strip))
							{
								dic.words.add(rule.add + suffixForm.substring(rule.strip.length()));
							}
						}
					}
				}
			}
		}
	}

	private static int indexOfWhitespace(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (Character.isWhitespace(s.charAt(i)))
			{
				return i;
			}
		}
		return -1;
	}

	private static boolean isNumber(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (!Character.isDigit(s.charAt(i)))
			{
				return false;
			}
		}
		return !s.isEmpty();
	}

	public static String getDicName(FBMSDictionary dic)
	{
		return dic.dicName;
	}

	/** Adds a word the user wants to be accepted (ignored). */
	public static void addUserDefinedWord(String word, FBMSDictionary dic)
	{
		synchronized (dic)
		{
			dic.userDefinedWords.add(word);
		}
	}

	private static boolean isKnown(String word, FBMSDictionary dic)
	{
		return dic.words.contains(word) || dic.userDefinedWords.contains(word);
	}

	/**
	 * Checks a word.
	 * @param word The word.
	 * @param createSuggestions true: if the word is unknown the suggestions (getSuggestions) are prepared.
	 * @param withinSentence false: the word starts a sentence, so a capitalized form of a lower case word is correct.
	 * @return true if the word is known.
	 */
	public static boolean contains(String word, boolean createSuggestions, boolean withinSentence, FBMSDictionary dic)
	{
		synchronized (dic)
		{
			dic.suggestions = new TreeMap<Integer, TreeSet<String>>();
			if (isKnown(word, dic))
			{
				return true;
			}
			String lowerCase = word.toLowerCase(Locale.ROOT);
			String capitalized = lowerCase.isEmpty() ? lowerCase : lowerCase.substring(0, 1).toUpperCase(Locale.ROOT) + lowerCase.substring(1);
			if (word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT)))
			{
				// all upper case: any known case form
				if (isKnown(lowerCase, dic) || isKnown(capitalized, dic))
				{
					return true;
				}
			}
			if (!withinSentence && word.equals(capitalized) && isKnown(lowerCase, dic))
			{
				return true;
			}
			if (createSuggestions)
			{
				createSuggestions(word, dic);
			}
			return false;
		}
	}

	private static void createSuggestions(String word, FBMSDictionary dic)
	{
		String wordToLower = word.toLowerCase(Locale.ROOT);
		boolean isCapitalized = !word.isEmpty() && Character.isUpperCase(word.charAt(0));
		TreeMap<Integer, TreeSet<String>> suggestions = new TreeMap<Integer, TreeSet<String>>();
		ArrayList<String> candidates = new ArrayList<String>(dic.words);
		candidates.addAll(dic.userDefinedWords);
		for (String candidate : candidates)
		{
			if (Math.abs(candidate.length() - word.length()) > maxDistance)
			{
				continue;
			}
			int distance = getDistance(wordToLower, candidate.toLowerCase(Locale.ROOT));
			if (distance > maxDistance)
			{
				continue;
			}
			String suggestion = candidate;
			if (isCapitalized && !candidate.isEmpty())
			{
				suggestion = candidate.substring(0, 1).toUpperCase(Locale.ROOT) + candidate.substring(1);
			}
			if (suggestion.equals(word))
			{
				continue;
			}
			TreeSet<String> set = suggestions.get(distance);
			if (set == null)
			{
				set = new TreeSet<String>();
				suggestions.put(distance, set);
			}
			set.add(suggestion);
		}
		// keep only the best suggestions
		TreeMap<Integer, TreeSet<String>> best = new TreeMap<Integer, TreeSet<String>>();
		int kept = 0;
		for (Integer distance : suggestions.keySet())
		{
			TreeSet<String> set = new TreeSet<String>();
			for (String suggestion : suggestions.get(distance))
			{
				if (kept >= maxNumberOfSuggestions)
				{
					break;
				}
				set.add(suggestion);
				kept++;
			}
			if (!set.isEmpty())
			{
				best.put(distance, set);
			}
		}
		dic.suggestions = best;
	}

	/* edit distance with insertions, deletions, substitutions and transpositions of neighbours */
	private static int getDistance(String a, String b)
	{
		int[][] d = new int[a.length() + 1][b.length() + 1];
		for (int i = 0; i <= a.length(); i++)
		{
			d[i][0] = i;
		}
		for (int j = 0; j <= b.length(); j++)
		{
			d[0][j] = j;
		}
		for (int i = 1; i <= a.length(); i++)
		{
			for (int j = 1; j <= b.length(); j++)
			{
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
				if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
				{
					d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
				}
			}
		}
		return d[a.length()][b.length()];
	}

	/** Suggestions for the last unknown word (see contains) grouped by edit distance. */
	public static TreeMap<Integer, TreeSet<String>> getSuggestions(FBMSDictionary dic)
	{
		synchronized (dic)
		{
			return dic.suggestions;
		}
	}

	@Override
	public String toString()
	{
		return this.dicName;
	}
}
