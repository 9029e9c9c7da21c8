/*
 * Pairs a package language id, fixed at construction, with a setting store that starts empty for
 * each configuration. The same store instance is returned on every call, so callers edit it in
 * place.
 */
package fr.ac6.platform.core;

import fr.ac6.platform.core.settings.SettingStore;
import fr.ac6.platform.definitions.IPlatformConfiguration;

public class PlatformConfiguration implements IPlatformConfiguration {

	private String packageLangId;

	private SettingStore settingStore = new SettingStore();

	public PlatformConfiguration(String packageLangId) {
		this.packageLangId = packageLangId;
	}

	@Override
	public String getPackageLangId() {
		return packageLangId;
	}

	@Override
	public SettingStore getSettingStore() {
		return settingStore;
	}
}
