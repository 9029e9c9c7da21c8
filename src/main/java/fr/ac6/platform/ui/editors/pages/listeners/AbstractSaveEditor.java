/*
 * Routes editor saves through PlatformManager: a single package entry, the full platform, or only
 * the platform.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.definitions.IPlatformPackage;

public abstract class AbstractSaveEditor {

	void savePackage(PlatformProject platform, IPlatformPackage pkg) {
		PlatformManager.saveEntry(platform, pkg);
	}

	void saveFullPlatform(PlatformProject platform) {
		PlatformManager.getDefault().saveFullPlatform(platform);
	}

	void saveOnlyPlatform(PlatformProject platform) {
		PlatformManager.getDefault().saveOnlyPlatform(platform);
	}

	/**
	 * A new package goes through savePackage rather than saveEntry, and the platform alone is
	 * saved right after it.
	 */
	protected void saveNewPackage(PlatformProject platform, IPlatformPackage pkg) {
		PlatformManager.savePackage(platform, pkg);
		PlatformManager.getDefault().saveOnlyPlatform(platform);
	}

}
