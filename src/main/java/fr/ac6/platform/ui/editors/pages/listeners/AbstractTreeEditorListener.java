/*
 * Shows the packages of one platform in an SWT tree and deletes them or their dependencies on
 * request. Top-level rows hold packages, and their child rows hold the build-time dependencies
 * found through PlatformManager. The platform and tree fields are shared by every method.
 * removeSelection changes the package model first, saves it through the inherited save helpers,
 * and then disposes the matching rows and refreshes the workspace. Each row uses five columns:
 * name, version, language, type and source location. Rows for no-source packages show only the
 * icon and name, in bold italic.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.dependencies.PackageDependency;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.PlatformUIManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public abstract class AbstractTreeEditorListener extends AbstractSaveEditor {

	private static final String CONFIRM_DELETE_PACKAGE_DIALOG_TITLE = "Delete package definition";
	private static final String CONFIRM_DELETE_PACKAGE_DIALOG_MESSAGE = "Confirm you want to delete the selected package definition";
	private static final String CONFIRM_DELETE_PACKAGE_DIALOG_WARNING_MESSAGE = "Warning: The following packages depend on it\n";
	private static final String CONFIRM_DELETE_DEPENDENCY_DIALOG_TITLE = "Delete dependency";
	private static final String CONFIRM_DELETE_DEPENDENCY_DIALOG_MESSAGE = "Confirm you want to delete the following dependency.";

	/**
	 * The no-argument constructor leaves both fields null; getTreeSelection then returns null and
	 * getShell cannot work, so subclasses using it must set them before any tree method runs.
	 */
	protected PlatformProject platform;
	protected Tree tree;

	public AbstractTreeEditorListener() {
	}

	public AbstractTreeEditorListener(PlatformProject parentPlatform, Tree tree) {
		this.platform = parentPlatform;
		this.tree = tree;
	}

	/*
	 * Return selected items as an array of IPlatformPackage
	 */
	protected IPlatformPackage[] getListSelection() {
		// Rows whose data is not an IPlatformPackage are skipped, so the array can be shorter than
		// the tree selection; its order follows tree.getSelection().
		ArrayList<IPlatformPackage> listSelectedPkgs = new ArrayList<IPlatformPackage>();
		for (TreeItem item : getTreeSelection()) {
			if (item.getData() instanceof IPlatformPackage) {
				listSelectedPkgs.add((IPlatformPackage) item.getData());
			}
		}
		return listSelectedPkgs.toArray(new IPlatformPackage[listSelectedPkgs.size()]);
	}

	protected IPlatformPackage getSelection() {
		// The selection list is rebuilt on each call, and null is returned when no selected row
		// holds a package.
		if (getListSelection().length > 0) {
			return getListSelection()[0];
		}
		return null;
	}

	/**
	 * Gathers items of every depth by recursing through the per-item overload; the HashSet keeps
	 * no order.
	 */
	protected Set<TreeItem> getAllTreeItems() {
		Set<TreeItem> items = new HashSet<TreeItem>();
		for (TreeItem item : tree.getItems()) {
			items.add(item);
			items.addAll(getAllTreeItems(item));
		}
		return items;
	}

	/**
	 * The recursion stops at items with no children and returns an empty set for them.
	 */
	protected Set<TreeItem> getAllTreeItems(TreeItem parentItem) {
		Set<TreeItem> items = new HashSet<TreeItem>();
		for (TreeItem item : parentItem.getItems()) {
			items.add(item);
			items.addAll(getAllTreeItems(item));
		}
		return items;
	}

	protected TreeItem[] getTreeSelection() {
		if (tree != null) {
			return tree.getSelection();
		}
		return null;
	}

	/**
	 * Update tree items icon, text and font of package by source location
	 */
	protected void updateTreeItems(TreeItem treeItem) {
		// Each child's data is cast without a check, so every item below treeItem must hold an
		// IPlatformPackage; grandchildren are refreshed before the child's own no-source styling
		// is applied.
		for (TreeItem item : treeItem.getItems()) {
			IPlatformPackage pkg = (IPlatformPackage) item.getData();
			item.setImage(PlatformUIManager.getPackageIcon(pkg));
			item.setText(0, pkg.getName());
			item.setText(1, pkg.getVersion());
			item.setText(2, pkg.getType().getLanguage().getName());
			item.setText(3, pkg.getType().getName());
			item.setText(4, pkg.getSourceLocation());
			updateTreeItems(item);
			if (PlatformManager.isNoSrcPackage(pkg)) {
				// The bold italic font is derived from the row's current column 0 font and
				// allocated through the shared JFace resource manager; columns 1 to 4 are then
				// blanked.
				FontDescriptor fontDescriptor = FontDescriptor.createFrom(item.getFont(0)).setStyle(SWT.BOLD | SWT.ITALIC);
				Font font = JFaceResources.getResources().createFont(fontDescriptor);
				item.setFont(font);

				item.setText(1, "");
				item.setText(2, "");
				item.setText(3, "");
				item.setText(4, "");
			}
		}
	}

	/**
	 * Update tree items icon, text and font of package by source location
	 */
	protected void updateTree() {
		// Top-level rows are refreshed in place, then missing first-level dependency rows are
		// added, and finally deeper existing rows are refreshed recursively.
		for (TreeItem item : tree.getItems()) {
			IPlatformPackage pkg = (IPlatformPackage) item.getData();
			item.setImage(PlatformUIManager.getPackageIcon(pkg));
			item.setText(0, pkg.getName());
			item.setText(1, pkg.getVersion());
			item.setText(2, pkg.getType().getLanguage().getName());
			item.setText(3, pkg.getType().getName());
			item.setText(4, pkg.getSourceLocation());
			if (PlatformManager.isNoSrcPackage(pkg)) {
				FontDescriptor fontDescriptor = FontDescriptor.createFrom(item.getFont(0)).setStyle(SWT.BOLD | SWT.ITALIC);
				Font font = JFaceResources.getResources().createFont(fontDescriptor);
				item.setFont(font);

				item.setText(1, "");
				item.setText(2, "");
				item.setText(3, "");
				item.setText(4, "");
			}
			// Example: if A has build-time dependencies on B and C and only B resolves in the
			// PlatformManager cache, only B is added under A; an existing B child is not added
			// twice because addTreeItem(parent, pkg) rejects duplicates.
			for (String pkgId : PackageDependency.getBuildtimeDependencies(pkg.getDependencies())) {
				IPlatformPackage depPkg = PlatformManager.getDefault().getPackageFromId(pkgId);
				if (depPkg != null) {
					addTreeItem(item, depPkg);
				}
			}
			updateTreeItems(item);

		}
	}

	/**
	 * Adds a top-level row with no duplicate check; a null package adds nothing and returns null.
	 */
	protected TreeItem addTreeItem(IPlatformPackage pkg) {
		if (pkg != null) {
			TreeItem item = new TreeItem(tree, SWT.NONE);
			item.setImage(PlatformUIManager.getPackageIcon(pkg));
			item.setText(0, pkg.getName());
			item.setText(1, pkg.getVersion());
			item.setText(2, pkg.getType().getLanguage().getName());
			item.setText(3, pkg.getType().getName());
			item.setText(4, pkg.getSourceLocation());
			item.setData(pkg);
			if (PlatformManager.isNoSrcPackage(pkg)) {
				FontDescriptor fontDescriptor = FontDescriptor.createFrom(item.getFont(0)).setStyle(SWT.BOLD | SWT.ITALIC);
				Font font = JFaceResources.getResources().createFont(fontDescriptor);
				item.setFont(font);

				item.setText(1, "");
				item.setText(2, "");
				item.setText(3, "");
				item.setText(4, "");
			}
			return item;
		}
		return null;
	}

	/**
	 * Returns null both for a null package and when a sibling already holds an equal package, so a
	 * null result does not by itself mean failure.
	 */
	protected TreeItem addTreeItem(TreeItem parentItem, IPlatformPackage pkg) {
		if (pkg != null) {
			for (TreeItem item : parentItem.getItems()) {
				if (item.getData().equals(pkg)) {
					return null;
				}
			}
			TreeItem item = new TreeItem(parentItem, SWT.NONE);
			item.setImage(PlatformUIManager.getPackageIcon(pkg));
			item.setText(0, pkg.getName());
			item.setText(1, pkg.getVersion());
			item.setText(2, pkg.getType().getLanguage().getName());
			item.setText(3, pkg.getType().getName());
			item.setText(4, pkg.getSourceLocation());
			item.setData(pkg);
			if (PlatformManager.isNoSrcPackage(pkg)) {
				FontDescriptor fontDescriptor = FontDescriptor.createFrom(item.getFont(0)).setStyle(SWT.BOLD | SWT.ITALIC);
				Font font = JFaceResources.getResources().createFont(fontDescriptor);
				item.setFont(font);

				item.setText(1, "");
				item.setText(2, "");
				item.setText(3, "");
				item.setText(4, "");
			}
			return item;
		}
		return null;
	}

	/**
	 * Disposes the first selected row, and SWT disposes its children with it; this needs a
	 * non-empty selection.
	 */
	protected void removeSelectedTreeItem() {
		TreeItem item = getTreeSelection()[0];
		item.dispose();
	}

	protected void removeSelectedTreeItemAndSimilar() {
		TreeItem item = getTreeSelection()[0];
		Object data = item.getData();
		// The isDisposed check is needed because disposing a parent earlier in the unordered set
		// also disposes its children, which are still in the set; every row equal to the selection
		// goes, whether top-level or a dependency child.
		for (TreeItem cItem : getAllTreeItems()) {
			if (!cItem.isDisposed() && cItem.getData().equals(data)) {
				cItem.dispose();
			}
		}
	}

	/**
	 * Example: selecting dependency B under A removes B from every row that shows A, but B under
	 * any other parent stays; a top-level selection removes nothing.
	 */
	protected void removeSelectedChildTreeItemAndSimilar() {
		TreeItem item = getTreeSelection()[0];
		TreeItem parentItem = item.getParentItem();
		Object data = item.getData();
		if (parentItem != null) {
			for (TreeItem cItem : getAllTreeItems()) {
				if (!cItem.isDisposed() && cItem.getData().equals(data) && cItem.getParentItem() != null && cItem
						.getParentItem().getData().equals(parentItem.getData())) {
					cItem.dispose();
				}
			}
		}
	}

	protected void removeSelection() {
		if (getListSelection().length > 0) {
			// A selected top-level row means the whole package is deleted, while a child row means
			// only that dependency is removed from its parent.
			if (getTreeSelection()[0].getParentItem() == null) {
				IPlatformPackage pkg = getListSelection()[0];
				boolean confirm = confirmDeletePackageMessageDialog(getShell(), platform, pkg);
				if (confirm) {
					/*
					 * Remove IPackageDependency which match this Pkg in other
					 * IPlatformPackage
					 */
					Set<IPlatformPackage> listDependants = PlatformManager.getDefault().getListDependants(platform,
							pkg);
					// In each dependant only the first dependency on the deleted package is
					// dropped, and the dependant is saved even when no entry matched.
					for (Iterator<IPlatformPackage> itDependant = listDependants.iterator(); itDependant.hasNext();) {

						IPlatformPackage depPkg = itDependant.next();
						for (Iterator<IPackageDependency> it = depPkg.getDependencies()
								.iterator(); it.hasNext();) {
							IPackageDependency depToRemove = it.next();
							if (depToRemove.getPackageId().equals(pkg.getId())) {
								depPkg.removeDependency(depToRemove);
								// The cached dependant, that the tree shows and builds, loses it too
								IPlatformPackage cachedPkg = PlatformManager.getDefault().getPackageFromId(depPkg.getId());
								if (cachedPkg != null && cachedPkg != depPkg) {
									cachedPkg.removeDependency(depToRemove);
								}
								break;
							}
						}
						savePackage(platform, depPkg);
					}
					/* Remove Pkg in the current platform */
					PlatformManager.getDefault().removePackage(platform, pkg);
					saveOnlyPlatform(platform);
					/*
					 * Update tree, remove this and similar packages
					 */
					removeSelectedTreeItemAndSimilar();
				}
			} else {
				// The parent row's data is the package that owns the dependency being removed.
				IPlatformPackage parentPkg = (IPlatformPackage) getTreeSelection()[0].getParentItem().getData();
				IPlatformPackage depPkg = getListSelection()[0];
				boolean confirm = confirmDeleteDependencyMessageDialog(getShell(), platform, parentPkg, depPkg);
				if (confirm) {
					// Saving and pruning the tree happen only when a matching dependency entry
					// exists, so a child row with no match stays.
					for (Iterator<IPackageDependency> it = parentPkg.getDependencies().iterator(); it.hasNext();) {
						IPackageDependency depToRemove = it.next();
						if (depToRemove.getPackageId().equals(depPkg.getId())) {
							parentPkg.removeDependency(depToRemove);
							savePackage(platform, parentPkg);
							removeSelectedChildTreeItemAndSimilar();
							break;
						}
					}
				}
			}
			// The refresh also runs when a dialog is cancelled; a CoreException is only printed.
			try {
				refresh(new NullProgressMonitor());
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ask the confirmation of the deletion of this package. Show all
	 * IPlatformPackage which are dependant of the selection Pkg
	 */
	protected boolean confirmDeletePackageMessageDialog(Shell shell, PlatformProject platform, IPlatformPackage pkg) {
		String title = CONFIRM_DELETE_PACKAGE_DIALOG_TITLE;
		String message = CONFIRM_DELETE_PACKAGE_DIALOG_MESSAGE + "\n";

		Set<IPlatformPackage> listDependants = PlatformManager.getDefault().getListDependants(platform, pkg);
		// Example: with dependants X and Y the message reads the confirm line, the warning line, "
		// - X", a newline and " - Y", with no trailing newline.
		if (!listDependants.isEmpty()) {
			message += CONFIRM_DELETE_PACKAGE_DIALOG_WARNING_MESSAGE;
			for (Iterator<IPlatformPackage> it = listDependants.iterator(); it.hasNext();) {
				IPlatformPackage next = it.next();
				message += " - " + next.getId();
				if (it.hasNext()) {
					message += "\n";
				}
			}
		}
		// openConfirm returns true only when the user presses OK.
		return MessageDialog.openConfirm(shell, title, message);
	}

	protected boolean confirmDeleteDependencyMessageDialog(Shell shell, PlatformProject platform, IPlatformPackage pkg,
			IPlatformPackage depPkg) {
		String title = CONFIRM_DELETE_DEPENDENCY_DIALOG_TITLE;
		String message = CONFIRM_DELETE_DEPENDENCY_DIALOG_MESSAGE + "\n";
		// The message names the dependency id, then the id of the package it is removed from.
		message += depPkg.getId() + " from " + pkg.getId();
		return MessageDialog.openConfirm(shell, title, message);
	}

	protected PlatformProject getPlatform() {
		return platform;
	}

	protected void refresh(IProgressMonitor monitor) throws CoreException {
		// The platform project is refreshed at full depth first, then every selected package that
		// is in the workspace.
		getPlatform().getIProject().refreshLocal(IProject.DEPTH_INFINITE, monitor);

		for (IPlatformPackage pkg : getListSelection()) {
			if (pkg.isInWorkspace()) {
				pkg.getIProject().refreshLocal(IProject.DEPTH_INFINITE, monitor);
			}
		}
	}

	protected Shell getShell() {
		// Needs the tree field to be set.
		return tree.getShell();
	}
}
