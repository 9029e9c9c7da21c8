/*
 * Checks NewVarDialog's validation after a non-blocking open: an empty name or a name already in
 * the settings map leaves an error and the shell open, while a new name closes the dialog with OK
 * and returns the name and value pair.
 */
package fr.ac6.platform.ui.dialogs.packageproperty.pages.envvars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import fr.ac6.platform.core.settings.ISetting;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.junit.Test;

public class NewVarDialogTest {

	@Test
	public void refusesEmptyAndExistingNamesThenAcceptsANewOne() {
		Map<String, ISetting> settings = new HashMap<String, ISetting>();
		// Only the key is used for the duplicate check, so the value can be null.
		settings.put("CFLAGS", null);
		NewVarDialog dialog = new NewVarDialog(null, settings);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			dialog.okPressed();
			assertNotNull(dialog.getErrorMessage());
			assertNotNull(dialog.getShell());

			// Clearing the message proves that the duplicate name sets a new one.
			dialog.setErrorMessage(null);
			dialog.nameText.setText("CFLAGS");
			dialog.okPressed();
			assertNotNull(dialog.getErrorMessage());
			assertNotNull(dialog.getShell());
			assertNull(dialog.getValue());

			dialog.nameText.setText("LDFLAGS");
			dialog.valueText.setText("-static");
			dialog.okPressed();
			assertEquals(Window.OK, dialog.getReturnCode());
			assertEquals(new AbstractMap.SimpleEntry<String, String>("LDFLAGS", "-static"), dialog.getValue());
		} finally {
			// Closing in finally disposes the shell even when an assertion fails.
			dialog.close();
		}
	}

}
