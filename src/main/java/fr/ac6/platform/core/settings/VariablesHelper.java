package fr.ac6.platform.core.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces ${name} references by their values.
 */
public class VariablesHelper {

	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^${}]+)\\}");

	/** Bounds the nesting of references, so a cycle ends. */
	private static final int MAX_DEPTH = 16;

	public static String getEvalVarName(String name) {
		return "${" + name + "}";
	}

	/**
	 * References are replaced recursively; a reference to a name missing from the map is kept.
	 */
	public static String evalValue(String input, Map<String, String> mapValues) {
		return evalValue(input, mapValues, 0);
	}

	private static String evalValue(String input, Map<String, String> mapValues, int depth) {
		if (input == null || depth > MAX_DEPTH) {
			return input;
		}
		Matcher matcher = VAR_PATTERN.matcher(input);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = mapValues.get(matcher.group(1));
			value = (value == null) ? matcher.group() : evalValue(value, mapValues, depth + 1);
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Evaluates against the settings of the stores; a later store wins on a shared key.
	 */
	public static String evalValue(String input, SettingStore... stores) {
		Map<String, String> mapValues = new HashMap<String, String>();
		for (SettingStore store : stores) {
			mapValues.putAll(store.getMapSettingValue());
		}
		return evalValue(input, mapValues);
	}

	/**
	 * Merges the layers into the first map, in order: a later layer wins on a shared key.
	 */
	@SafeVarargs
	public static Map<String, String> evalUnifiedMapVariables(Map<String, String> mapEnvp,
			Map<String, String>... layers) {
		for (Map<String, String> layer : layers) {
			mapEnvp.putAll(layer);
		}
		return mapEnvp;
	}
}
