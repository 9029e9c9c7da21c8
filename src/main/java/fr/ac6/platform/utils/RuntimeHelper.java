package fr.ac6.platform.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RuntimeHelper {

	/**
	 * @return the "name=value" entries of the map, without the null values
	 */
	public static String[] envMapToEnvp(Map<String, String> mapEnvp) {
		List<String> envp = new ArrayList<String>();
		for (Map.Entry<String, String> entry : mapEnvp.entrySet()) {
			if (entry.getValue() != null) {
				envp.add(entry.getKey() + "=" + entry.getValue());
			}
		}
		return envp.toArray(new String[envp.size()]);
	}
}
