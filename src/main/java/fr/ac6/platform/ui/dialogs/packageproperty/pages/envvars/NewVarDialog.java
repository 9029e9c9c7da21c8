package fr.ac6.platform.ui.dialogs.packageproperty.pages.envvars;

import fr.ac6.platform.core.settings.ISetting;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that asks for a new variable. OK is refused, and the dialog stays open showing why, while
 * the name is empty or already one of the given settings' names.
 */
public class NewVarDialog extends EditVarDialog {

	private Map<String, ISetting> fSettings;

	public NewVarDialog(Shell parentShell, Map<String, ISetting> settings) {
		super(parentShell, "", "");
		fSettings = settings;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control dialogArea = super.createDialogArea(parent);
		setTitle("New variable");
		return dialogArea;
	}

	@Override
	protected void okPressed() {
		String name = nameText.getText();
		if (name.trim().isEmpty()) {
			setErrorMessage("The variable name is empty");
		} else if (fSettings.containsKey(name)) {
			setErrorMessage("The variable " + name + " already exists");
		} else {
			super.okPressed();
		}
	}

}
