package fr.ac6.platform.ui.dialogs.packageproperty.pages.envvars;

import java.util.AbstractMap;
import java.util.Map.Entry;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that edits the name and the value of a variable. The pair is read in okPressed and
 * returned by getValue. When not editable, the fields are shown read-only.
 */
public class EditVarDialog extends TitleAreaDialog {

	private String fName;
	private String fValue;
	private boolean fEditable;
	private Entry<String, String> fEntry;

	protected Text nameText;
	protected Text valueText;

	public EditVarDialog(Shell parentShell, String name, String value) {
		this(parentShell, name, value, true);
	}

	public EditVarDialog(Shell parentShell, String name, String value, boolean editable) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		fName = name;
		fValue = value;
		fEditable = editable;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		setTitle(fEditable ? "Edit variable" : "Variable");
		Composite content = new Composite(dialogArea, SWT.None);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		content.setLayout(new GridLayout(2, false));

		//NAME LABEL + TEXT
		Label nameLabel = new Label(content, SWT.None);
		nameLabel.setText("Name:");
		nameText = new Text(content, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameText.setText(fName);
		nameText.setEditable(fEditable);

		//VALUE LABEL + TEXT
		Label valueLabel = new Label(content, SWT.None);
		valueLabel.setText("Value:");
		valueText = new Text(content, SWT.BORDER);
		valueText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		valueText.setText(fValue);
		valueText.setEditable(fEditable);

		return dialogArea;
	}

	@Override
	protected void okPressed() {
		fEntry = new AbstractMap.SimpleEntry<String, String>(nameText.getText(), valueText.getText());
		super.okPressed();
	}

	/**
	 * The name and value entered, or null when the dialog was not closed with OK.
	 */
	public Entry<String, String> getValue() {
		return fEntry;
	}

}
