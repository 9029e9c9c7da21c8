/*
 * Builds a form for name, version, revision, type, source location type, source location and a
 * native flag. createDialogArea fills the type combo from the registered package types and, when a
 * model is given, copies the model's values into the fields. okPressed validates, asks the chosen
 * type's factory for the package, then sets its source fields and native flag. listTypes and the
 * combo items share one order, so the combo's selection index picks the type.
 */
package fr.ac6.platform.ui.dialogs;

import fr.ac6.platform.core.PlatformCore;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.packages.IPlatformPackageType;
import fr.ac6.platform.definitions.IPlatformPackage;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that asks for the definition of a new package, filled from the package to copy when one
 * is given. OK is refused, and the dialog stays open showing why, while the name is empty or a
 * package of the same id already exists; otherwise the package is made by the factory of the
 * chosen type.
 */
public class NewPackageDialog extends TitleAreaDialog {

	/**
	 * Type preselected when there is no model; if no registered type has this id, no type is
	 * selected.
	 */
	private static final String DEFAULT_TYPE_ID = "fr.ac6.platform.c.package"; //$NON-NLS-1$

	/**
	 * The combo shows these items in this order, and index 0, the local folder, is the default
	 * selection.
	 */
	private static final String[] SOURCE_LOCATION_TYPES = { IPlatformPackage.LOCATION_LOCAL_FOLDER,
			IPlatformPackage.LOCATION_LOCAL_ARCHIVE, IPlatformPackage.LOCATION_REMOTE_ARCHIVE,
			IPlatformPackage.LOCATION_GIT, IPlatformPackage.LOCATION_SVN };

	private IPlatformPackage fModel;
	private ArrayList<IPlatformPackageType> listTypes;
	private IPlatformPackage fPackage;

	protected Text nameText;
	protected Text versionText;
	protected Text revisionText;
	protected Combo typeCombo;
	protected Combo srcTypeCombo;
	protected Text srcLocText;
	protected Button nativeBtn;

	public NewPackageDialog(Shell parentShell, IPlatformPackage model) {
		super(parentShell);
		fModel = model;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		setTitle(fModel == null ? "New package" : "Copy from " + fModel.getId());
		setMessage("Define the package");
		Composite content = new Composite(dialogArea, SWT.None);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		content.setLayout(new GridLayout(2, false));

		nameText = createText(content, "Name:");
		versionText = createText(content, "Version:");
		revisionText = createText(content, "Revision:");
		new Label(content, SWT.None).setText("Type:");
		typeCombo = new Combo(content, SWT.READ_ONLY);
		// Copied once from the map's values; this order becomes the combo order, which okPressed
		// relies on to turn the selection index into a type.
		listTypes = new ArrayList<IPlatformPackageType>(PlatformCore.getDefault().getMapPlatformPackageTypes().values());
		String typeId = fModel == null ? DEFAULT_TYPE_ID : fModel.getTypeId();
		for (IPlatformPackageType type : listTypes) {
			typeCombo.add(type.getName());
			if (type.getId().equals(typeId)) {
				// Selects the item just added, at index item count minus one, when its id matches.
				typeCombo.select(typeCombo.getItemCount() - 1);
			}
		}
		new Label(content, SWT.None).setText("Source location type:");
		srcTypeCombo = new Combo(content, SWT.READ_ONLY);
		srcTypeCombo.setItems(SOURCE_LOCATION_TYPES);
		srcTypeCombo.select(0);
		srcLocText = createText(content, "Source location:");
		nativeBtn = new Button(content, SWT.CHECK);
		nativeBtn.setText("Native package");

		if (fModel != null) {
			nameText.setText(fModel.getName());
			versionText.setText(fModel.getVersion());
			revisionText.setText(fModel.getRevision());
			// indexOf returns -1 for a location type not in the array, and SWT ignores an
			// out-of-range select, so the local folder chosen above stays selected.
			srcTypeCombo.select(Arrays.asList(SOURCE_LOCATION_TYPES).indexOf(fModel.getSourceLocationType()));
			srcLocText.setText(fModel.getSourceLocation());
			nativeBtn.setSelection(fModel.isNative());
		}
		return dialogArea;
	}

	private Text createText(Composite parent, String label) {
		new Label(parent, SWT.None).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return text;
	}

	@Override
	protected void okPressed() {
		// The name is trimmed, but version and revision are used exactly as typed.
		String name = nameText.getText().trim();
		// Empty version and revision are "none" in the id, as the package constructors make them
		String version = versionText.getText().isEmpty() ? IPlatformPackage.ID_VERSION_NONE : versionText.getText();
		String revision = revisionText.getText().isEmpty() ? IPlatformPackage.ID_REV_NONE : revisionText.getText();
		if (name.isEmpty()) {
			setErrorMessage("The package name is empty");
		} else if (PlatformManager.getDefault().packageAlreadyExists(name, version, revision)) {
			// The message shows the id form, e.g. name "zlib", version "1.2", revision "1" gives
			// "zlib_1.2-1".
			setErrorMessage("The package " + name + "_" + version + "-" + revision + " already exists");
		} else {
			// A type must be selected, because the selection index indexes listTypes directly.
			fPackage = listTypes.get(typeCombo.getSelectionIndex()).getFactory().createPlatformPackage(name, version,
					revision);
			// The read-only combo's text is the selected location-type string itself.
			fPackage.setSourceLocationType(srcTypeCombo.getText());
			fPackage.setSourceLocation(srcLocText.getText());
			fPackage.setNative(nativeBtn.getSelection());
			super.okPressed();
		}
	}

	/**
	 * @return the package made on OK, or null
	 */
	public IPlatformPackage getPackage() {
		return fPackage;
	}

}
