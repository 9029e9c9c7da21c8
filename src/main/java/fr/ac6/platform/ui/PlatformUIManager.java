package fr.ac6.platform.ui;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.definitions.IPlatformPackage;

import org.eclipse.swt.graphics.Image;

/**
 * The images of the platform editor, created once and shared.
 */
public class PlatformUIManager {

	/** A package imported as a project in the workspace */
	public static Image packageGreenIcon = PlatformPlugin.getImageDescriptor("icons/package_green_16.gif").createImage(); //$NON-NLS-1$

	/** A package not imported yet */
	public static Image packageRedIcon = PlatformPlugin.getImageDescriptor("icons/package_red_16.gif").createImage(); //$NON-NLS-1$

	public static Image getPackageIcon(IPlatformPackage pkg) {
		return pkg.isInWorkspace() ? packageGreenIcon : packageRedIcon;
	}
}
