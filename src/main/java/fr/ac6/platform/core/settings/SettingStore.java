package fr.ac6.platform.core.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Settings by key. A key missing here is looked up in the parent store, if any.
 */
public class SettingStore {

	private Map<String, ISetting> mapSettings = new TreeMap<String, ISetting>();

	private SettingStore parentSettingStore;

	public void addNewSetting(String key, String name, String value, String owner) {
		addSetting(key, new Setting(name, value, owner));
	}

	public void addSetting(String key, ISetting setting) {
		mapSettings.put(key, setting);
	}

	public ISetting getSetting(String key) {
		ISetting setting = mapSettings.get(key);
		if (setting == null && parentSettingStore != null) {
			return parentSettingStore.getSetting(key);
		}
		return setting;
	}

	/**
	 * @return the value of the setting, or null when it is missing
	 */
	public String getValue(String key) {
		ISetting setting = getSetting(key);
		return setting != null ? setting.getValue() : null;
	}

	/**
	 * The live map of this store, without the parent's settings.
	 */
	public Map<String, ISetting> getMapSettings() {
		return mapSettings;
	}

	public Map<String, ISetting> getMapUserSettings() {
		Map<String, ISetting> map = new TreeMap<String, ISetting>();
		for (String key : mapSettings.keySet()) {
			if (mapSettings.get(key).isUser()) {
				map.put(key, mapSettings.get(key));
			}
		}
		return map;
	}

	public Map<String, ISetting> getMapInternalSettings() {
		Map<String, ISetting> map = new TreeMap<String, ISetting>();
		for (String key : mapSettings.keySet()) {
			if (mapSettings.get(key).isInternal()) {
				map.put(key, mapSettings.get(key));
			}
		}
		return map;
	}

	public Map<String, String> getMapSettingValue() {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : mapSettings.keySet()) {
			map.put(key, mapSettings.get(key).getValue());
		}
		return map;
	}

	public void setParentSettingStore(SettingStore parentSettingStore) {
		this.parentSettingStore = parentSettingStore;
	}
}
