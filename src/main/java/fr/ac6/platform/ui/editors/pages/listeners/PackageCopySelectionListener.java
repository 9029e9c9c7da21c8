package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.core.settings.Setting;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.dialogs.NewPackageDialog;

import java.util.TreeSet;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Adds a new package made from the selected one: the NewPackageDialog starts with its definition,
 * and the new package gets its user settings and its dependencies.
 */
public class PackageCopySelectionListener extends PackageNewSelectionListener {

	public PackageCopySelectionListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		IPlatformPackage srcPkg = getSelection();
		if (srcPkg == null) {
			return;
		}
		NewPackageDialog dialog = createDialog(srcPkg);
		if (dialog.open() == Window.OK) {
			IPlatformPackage pkg = dialog.getPackage();
			// The internal settings are the new package's own, derived from its name
			for (ISetting setting : srcPkg.getSettingStore().getMapUserSettings().values()) {
				pkg.getSettingStore().addSetting(setting.getName(),
						new Setting(setting.getName(), setting.getValue(), setting.getOwner()));
			}
			pkg.setUsePlatformSetting(srcPkg.usePlatformSetting());
			pkg.setDependencies(new TreeSet<IPackageDependency>(srcPkg.getDependencies()));
			pkg.applyDefaultDependency();
			addNewPackage(pkg);
			updateTree();
		}
	}
}
