/*
 * Holds the user-facing strings of the platform UI. The static block fills each public static
 * field from the messages bundle, matching field names to keys.
 */
package fr.ac6.platform.ui;

import org.eclipse.osgi.util.NLS;

public class PlatformUIMessages extends NLS {

	private static final String BUNDLE_NAME = "fr.ac6.platform.ui.messages"; //$NON-NLS-1$

	public static String PlatformEditor_PackagesTreeEditorPage_title;

	public static String PlatformEditor_RemovePackage_error_title;

	public static String PlatformEditor_RemovePackage_error_message_failed;

	public static String PlatformLicense_error_message;

	static {
		NLS.initializeMessages(BUNDLE_NAME, PlatformUIMessages.class);
	}
}
