package fr.ac6.platform.definitions;

import fr.ac6.platform.core.settings.SettingStore;

/**
 * Settings of a platform for one package language or one architecture, under its id.
 */
public interface IPlatformConfiguration {

	public String getPackageLangId();

	public SettingStore getSettingStore();
}
