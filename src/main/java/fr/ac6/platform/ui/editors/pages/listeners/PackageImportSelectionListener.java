package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.IPlatformConstants;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.parsers.PlatformDefinitionParser;
import fr.ac6.platform.ui.dialogs.ImportPackageDialog;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Imports package definitions from the other platform projects of the workspace: the checked ones
 * that the platform does not hold yet are added, saved and shown.
 */
public class PackageImportSelectionListener extends AbstractTreeEditorSelectionListener {

	public PackageImportSelectionListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		ImportPackageDialog dialog = createDialog(getListPackageFolders());
		if (dialog.open() != Window.OK) {
			return;
		}
		ArrayList<IPlatformPackage> listPackages = PlatformManager.getListPackages(dialog.getCheckedFolders());
		listPackages.removeIf(pkg -> PlatformManager.packageAlreadyExists(platform, pkg));
		for (IPlatformPackage pkg : listPackages) {
			PlatformManager.getDefault().addPackage(platform, pkg);
			saveNewPackage(platform, pkg);
			addTreeItem(pkg);
		}
		// As when the platform is loaded, the graphs join those of the packages they need
		for (IPlatformPackage pkg : listPackages) {
			if (!pkg.getBuildStepsGraph().joinExternalTasks(PlatformManager.getDefault().getListPackages())) {
				pkg.applyDefaultDependency();
			}
		}
		updateTree();
	}

	protected ImportPackageDialog createDialog(File[] pkgFolders) {
		return new ImportPackageDialog(getShell(), pkgFolders);
	}

	/**
	 * @return the package definition folders of the open platform projects other than this one
	 */
	private File[] getListPackageFolders() {
		ArrayList<File> listFolders = new ArrayList<File>();
		for (IProject project : PlatformPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen() && !project.equals(platform.getIProject())
					&& project.getFile(PlatformDefinitionParser.PLATFORM_MANIFEST_FILE).exists()) {
				File[] pkgFolders = project.getFolder(IPlatformConstants.PACKAGES_METADATA_LOCATION).getLocation()
						.toFile().listFiles(File::isDirectory);
				if (pkgFolders != null) {
					for (File pkgFolder : pkgFolders) {
						listFolders.add(pkgFolder);
					}
				}
			}
		}
		return listFolders.toArray(new File[listFolders.size()]);
	}
}
