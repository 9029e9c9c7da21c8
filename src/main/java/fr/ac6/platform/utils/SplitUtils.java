package fr.ac6.platform.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default split of a package's installed files into its sub-packages: development, debug,
 * docs, then the package itself with the remaining files.
 */
public class SplitUtils {

	private static final String[][] DEFAULT_SPLIT = { { "-dev", "usr/include/* usr/lib/*.a usr/lib/*.la usr/lib/pkgconfig/*" },
			{ "-dbg", "usr/lib/debug/* usr/src/debug/*" }, { "-doc", "usr/share/doc/* usr/share/man/* usr/share/info/*" },
			{ "", "*" } };

	/**
	 * @return the space separated names of the sub-packages, e.g. "foo-dev foo-dbg foo-doc foo"
	 */
	public static String getDefaultSplittedPackages(String pkgName) {
		String packages = "";
		for (String[] split : DEFAULT_SPLIT) {
			packages += (packages.isEmpty() ? "" : " ") + pkgName + split[0];
		}
		return packages;
	}

	/**
	 * @return the file patterns, relative to the install folder, of each of the sub-packages
	 */
	public static Map<String, String> getDefaultSplitMap(String pkgName, String splittedPackages) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String subPkg : splittedPackages.split(" ")) {
			for (String[] split : DEFAULT_SPLIT) {
				if (subPkg.equals(pkgName + split[0])) {
					map.put(subPkg, split[1]);
				}
			}
		}
		return map;
	}

	/**
	 * @return the name of the variable holding the patterns of a sub-package, usable in a shell
	 */
	public static String getPatternVarname(String subPkg) {
		return "split_pattern_" + subPkg.replaceAll("[^A-Za-z0-9_]", "_");
	}
}
