package fr.ac6.platform.ui.pages;

import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.core.settings.Setting;
import fr.ac6.platform.definitions.IPlatformConfiguration;
import fr.ac6.platform.ui.editors.PlatformManifestEditor;

import java.util.Map;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the pages that edit the settings of one platform configuration. The host gives the
 * page its editor and configuration through init, then calls createSettingArea and initialize.
 */
public abstract class AbstractSettingPage {

	private PlatformManifestEditor editor;

	private IPlatformConfiguration configuration;

	/**
	 * @param editor the editor marked dirty on a change, or null when the page has no editor
	 */
	public void init(PlatformManifestEditor editor, IPlatformConfiguration configuration) {
		this.editor = editor;
		this.configuration = configuration;
	}

	public abstract void createSettingArea(Composite parent);

	/**
	 * Fills the widgets from the settings.
	 */
	public void initialize() {
	}

	/**
	 * The live settings map of the configuration.
	 */
	public Map<String, ISetting> getMapSettings() {
		return configuration.getSettingStore().getMapSettings();
	}

	/**
	 * Returns the setting with the given name, adding a new user setting to the configuration when
	 * it is missing.
	 */
	public ISetting getSetting(String name) {
		ISetting setting = getMapSettings().get(name);
		if (setting == null) {
			setting = new Setting(name, ""); //$NON-NLS-1$
			configuration.getSettingStore().addSetting(name, setting);
		}
		return setting;
	}

	/**
	 * Puts the widgets' values into the settings.
	 */
	public boolean performOk() {
		return true;
	}

	public boolean isValid() {
		return true;
	}

	public boolean okToLeave() {
		return true;
	}

	public boolean performCancel() {
		return true;
	}

	public void dispose() {
	}

	/**
	 * Marks the editor dirty on any change of the widget it listens to.
	 */
	public class SavingListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			if (editor != null) {
				editor.setDirty(true);
			}
		}
	}
}
