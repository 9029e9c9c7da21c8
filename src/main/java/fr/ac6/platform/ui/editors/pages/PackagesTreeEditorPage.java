/*
 * Shows the editor's platform packages as a five-column tree, with top-level rows for the
 * project's packages and nested rows for their dependencies, inside a form page that also answers
 * the IManagedForm calls, mostly with no-ops or null. createFormContent builds a hidden license
 * warning, a section holding expand/collapse buttons, a colour legend and the tree, then a context
 * menu whose listeners all receive fPlatform and the tree, and finally fills the tree through
 * initialize. The menu is re-evaluated each time it opens: item states come from the selected
 * row's package, and the three task submenus are rebuilt from that package's build steps graph.
 * When registered with the BuildStepsManager, a finished or failed build run triggers refresh,
 * which rewrites row texts and adds missing build-time dependency rows. init must run before
 * createFormContent, because the listeners capture fPlatform when they are created.
 */
package fr.ac6.platform.ui.editors.pages;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.buildsteps.BuildStepsManager;
import fr.ac6.platform.core.buildsteps.BuildStepsScheduler;
import fr.ac6.platform.core.buildsteps.IBuildStepsListener;
import fr.ac6.platform.core.buildsteps.tasks.AbstractLabelTask;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.dependencies.PackageDependency;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.definitions.ui.IImportMenuItem;
import fr.ac6.platform.engine.PlatformUIMenuItemExtensionEngine;
import fr.ac6.platform.ui.PlatformUIManager;
import fr.ac6.platform.ui.PlatformUIMessages;
import fr.ac6.platform.ui.editors.PlatformManifestEditor;
import fr.ac6.platform.ui.editors.pages.listeners.BuildSelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.CleanSelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.ExecuteTaskSelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.ForceThenRebuildTaskSelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.KeyListener;
import fr.ac6.platform.ui.editors.pages.listeners.PackageCopySelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.PackageImportSelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.PackageNewSelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.PackagePropertyKeyListener;
import fr.ac6.platform.ui.editors.pages.listeners.PackagePropertyMouseListener;
import fr.ac6.platform.ui.editors.pages.listeners.PackagePropertySelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.PackageRemoveSelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.RebuildSelectionListener;
import fr.ac6.platform.ui.editors.pages.listeners.RefreshSelectionListerner;
import fr.ac6.utils.swt.SortTreeItemListener;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class PackagesTreeEditorPage extends FormPage implements IPageChangedListener,
IManagedForm, IBuildStepsListener {

	/**
	 * Identifier passed to FormPage by the single-editor constructor; the other constructors take
	 * their own id.
	 */
	public static final String PAGE_ID = "fr.ac6.platform.ui.editors.page.packagesTreeEditorPage"; //$NON-NLS-1$

	/**
	 * Set in init from the PlatformManifestEditor and left null if there is no editor; every menu,
	 * mouse and key listener receives it when created.
	 */
	private PlatformProject fPlatform;

	/**
	 * Created in createTreeView and null until createFormContent runs, which is why setEnabled and
	 * updateTree check it.
	 */
	private Tree packagesTree;
	private Menu menu;
	/**
	 * Submenus of the three task cascade items; emptied and refilled on every menuShown.
	 */
	private Menu execSubMenu;
	private Menu execForceSubMenu;
	private Menu execForceRebuildSubMenu;

	private MenuItem addItem;
	private Menu addMenu;
	private MenuItem newItem;
	private MenuItem copyItem;
	private MenuItem importItem;
	private Menu importMenu;
	private MenuItem importFromLibItem;
	private MenuItem importFromWksItem;

	private MenuItem delItem;

	private MenuItem buildItem;
	private MenuItem rebuildItem;
	private MenuItem cleanItem;
    private MenuItem execItem;
    private MenuItem execForceItem;
    private MenuItem execForceRebuildItem;

	private MenuItem refreshItem;
	private MenuItem propertiesItem;


	private Composite cparent;
	private FormToolkit toolkit;
	private ScrolledForm form;
	/**
	 * Created once when the class loads and shared by every instance as the form title image.
	 */
	private static Image packagesTreeIcon = PlatformPlugin.getImageDescriptor("icons/package_tree_page_icon_16.gif").createImage(); //$NON-NLS-1$

	/**
	 * Red warning that is visible exactly while the page is disabled; see setEnabled.
	 */
	private Label licenseMsg;

	/**
	 * Wanted enabled state of the tree, stored so that a setEnabled call made before the tree
	 * exists still applies when createTreeView builds it; the Java default false remains for
	 * constructors that don't set it.
	 */
	private boolean isEnabled;

	/**
	 * Sets isEnabled to true after delegating, but does not register with BuildStepsManager, so
	 * pages made this way get no build step refreshes.
	 */
	public PackagesTreeEditorPage(FormEditor editor) {
		this(editor, PAGE_ID, PlatformUIMessages.PlatformEditor_PackagesTreeEditorPage_title);
		isEnabled = true;
	}

	/**
	 * The only constructor that registers the page as a build steps listener; isEnabled is
	 * assigned last and overrides the true set by the delegated constructor.
	 */
	public PackagesTreeEditorPage(FormEditor editor, boolean isEnabled) {
		this(editor);
		BuildStepsManager.getDefault().addListener(this);
		this.isEnabled = isEnabled;
	}

	public PackagesTreeEditorPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	/**
	 * Builds the page without an editor; isEnabled keeps its default false here.
	 */
	public PackagesTreeEditorPage(String id, String title) {
		super(id, title);
	}

	@Override
	public void dispose() {
		// Removes the listener whichever constructor was used.
		BuildStepsManager.getDefault().removeListener(this);
		super.dispose();
	}

	/**
	 * Can be called before the widgets exist or after they are disposed: the flag is always stored
	 * and only live widgets are updated.
	 */
	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
		if (packagesTree != null && !packagesTree.isDisposed()) packagesTree.setEnabled(enabled);
		if (licenseMsg != null && !licenseMsg.isDisposed()) licenseMsg.setVisible(!enabled);
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		super.init(site, input);
		// The cast requires the hosting editor to be a PlatformManifestEditor; any other
		// FormEditor throws ClassCastException here.
		PlatformManifestEditor editor = (PlatformManifestEditor) getEditor();
		if (editor != null) fPlatform = editor.getPlatform();
	}

	@Override
	protected void createFormContent(IManagedForm mform) {
		super.createFormContent(mform);
		toolkit = mform.getToolkit();
		form = mform.getForm();
		form.setImage(packagesTreeIcon);
		form.setText(PlatformUIMessages.PlatformEditor_PackagesTreeEditorPage_title);
		// The default GridLayout has one column, so the license label created next sits above the
		// tree section.
		form.getBody().setLayout(new GridLayout());
		createLicenseLabel(form.getBody(), toolkit);
		createTreeView(form, toolkit);

		// Must follow createTreeView, because it fills packagesTree and then sets the enabled
		// state from the editor.
		initialize();
	}

	public void createLicenseLabel(Composite parent, FormToolkit toolkit) {
		licenseMsg = toolkit.createLabel(parent, PlatformUIMessages.PlatformLicense_error_message);
		licenseMsg.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		// Stays hidden until setEnabled(false); initialize calls setEnabled with the editor's
		// state right after creation.
		licenseMsg.setVisible(false);
	}

	/**
	 * Builds the popup menu once; enabled states and task entries are computed in menuShown from
	 * the selection at the moment the menu opens.
	 */
	private void createTreeMenu(Tree packageTree) {
		// Create popup menu
		menu = new Menu(packageTree);

		createMenuItems(menu, packageTree);

		packageTree.setMenu(menu);

		// Listener to choose the enabled items in the menu
		menu.addMenuListener(new MenuListener() {

			@Override
			public void menuHidden(MenuEvent e) {
				return;
			}

			@Override
			public void menuShown(MenuEvent e) {
				// The tree has no SWT.MULTI style, so at most one row is selected; its data is the
				// IPlatformPackage stored when the row was made. With no selection the else branch
				// disables everything that needs a package.
				final IPlatformPackage pkg = (packageTree.getSelectionCount() > 0)
						? (IPlatformPackage) packageTree.getSelection()[0].getData() : null;
						if (pkg != null) {
							// Add menu is always available
							addItem.setEnabled(true);
							newItem.setEnabled(true);

							// Top-level items are packages, nested items are dependencies
							if (packageTree.getSelection()[0].getParentItem() == null) {
								// Only the label changes with the row's depth; the same
								// PackageRemoveSelectionListener handles both cases.
								delItem.setText("Delete Package\tDEL");
							} else {
								delItem.setText("Delete Dependency\tDEL");
							}
							delItem.setEnabled(true);

							buildItem.setEnabled(true);
							rebuildItem.setEnabled(true);

							// Clean menu is enabled only if package is imported in workspace
							cleanItem.setEnabled(pkg.isInWorkspace());

							// Put all the other into enabled
							execSubMenu.setEnabled(true);
							execForceSubMenu.setEnabled(true);
							execForceRebuildSubMenu.setEnabled(true);
							propertiesItem.setEnabled(true);

							// Clean exec, force and force-then-rebuild submenus
							for (MenuItem item: execSubMenu.getItems()) {
								// Disposing the previous entries keeps tasks from piling up across
								// successive openings of the menu.
								item.dispose();
							}

							for (MenuItem item: execForceSubMenu.getItems()) {
								item.dispose();
							}
							for (MenuItem item: execForceRebuildSubMenu.getItems()) {
								item.dispose();
							}

							// Refill exec submenus with the tasks, each inserted at the top
							if (pkg.getBuildStepsGraph() != null) {
								BuildStepsGraph graph = pkg.getBuildStepsGraph();

								List<ITask> taskList = graph.getOrderedListTasks();
								for (ITask task: taskList) {
									// Label tasks get no entry in any of the three submenus.
									if (!(task instanceof AbstractLabelTask)) {
										// Index 0 puts each entry at the top, so a submenu lists
										// tasks in reverse of getOrderedListTasks: for tasks
										// [configure, compile, install] it shows install, compile,
										// configure. Every entry gets its own listener bound to
										// that task; the second and third submenus pass true as an
										// extra argument.
										addMenuItem(execSubMenu, task.getName(),
												new ExecuteTaskSelectionListener(fPlatform, packageTree, task), SWT.PUSH, 0);
										addMenuItem(execForceSubMenu, task.getName(),
												new ExecuteTaskSelectionListener(fPlatform, packageTree, task, true), SWT.PUSH, 0);
										addMenuItem(execForceRebuildSubMenu, task.getName(),
												new ForceThenRebuildTaskSelectionListener(fPlatform, packageTree, task, true), SWT.PUSH, 0);
									}
								}
							}

						} else {
							// Add menu is always available
							addItem.setEnabled(true);
							newItem.setEnabled(true);
							// The refresh item is not touched in either branch, so it stays
							// enabled with or without a selection.
							delItem.setEnabled(false);
							buildItem.setEnabled(false);
							rebuildItem.setEnabled(false);
							cleanItem.setEnabled(false);
							// Put all the other into disabled
							execSubMenu.setEnabled(false);
							execForceSubMenu.setEnabled(false);
							execForceRebuildSubMenu.setEnabled(false);
							propertiesItem.setEnabled(false);
						}
			}
		});
	}

	/**
	 * Assigns the menu item fields that menuShown reads, so it must run before the menu can open;
	 * each listener captures fPlatform now, so a later change of fPlatform is not seen by them.
	 */
	public void createMenuItems(Menu menu, Tree parent)
	{
		// Add menu
		addItem = addMenuItem(menu, "Add Package", null, SWT.CASCADE);
		// A cascade item shows a submenu only once a child Menu is attached with setMenu.
		addMenu = new Menu(menu);
		addItem.setMenu(addMenu);
		newItem = addMenuItem(addMenu, "New Package", new PackageNewSelectionListener(fPlatform, parent), SWT.PUSH);

		copyItem = addMenuItem(addMenu, "Copy from this package", new PackageCopySelectionListener(fPlatform, parent), SWT.PUSH);
		// Nothing ever enables this entry.
		copyItem.setEnabled(false);

		importItem = addMenuItem(addMenu, "Import Package", null, SWT.CASCADE);
		importMenu = new Menu(addMenu);
		importItem.setMenu(importMenu);

		// Built-in import entry; extension entries are appended after it.
		importFromWksItem = addMenuItem(importMenu, "From workspace", new PackageImportSelectionListener(fPlatform, parent), SWT.PUSH);

		// An extension's listener object only supplies its class: a fresh instance is built
		// through that class's (PlatformProject, Tree) constructor, so it is bound to this page's
		// project and tree. The try wraps the whole loop, so the first failure stops it: entries
		// already added stay, later extensions are skipped, and the error is only printed.
		try {
			Set<IImportMenuItem> extensionList = PlatformUIMenuItemExtensionEngine.loadExtensions();
			Class<?>[] cArgs = new Class[] { PlatformProject.class, Tree.class };
			for (IImportMenuItem item: extensionList) {
				SelectionListener listener = item.getListener().getClass()
				.getDeclaredConstructor(cArgs).newInstance(fPlatform, parent);
				addMenuItem(importMenu, item.getLabel(), listener, SWT.PUSH);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (BuildException e) {
			e.printStackTrace();
		}

		// menuShown rewrites this label to name a package or a dependency; the "\tDEL" part shows
		// the accelerator set on the next line.
		delItem = addMenuItem(menu, "Delete Package\tDEL", new PackageRemoveSelectionListener(fPlatform, parent), SWT.PUSH);
		delItem.setAccelerator(SWT.DEL);

		new MenuItem(menu, SWT.SEPARATOR);

		// Create a button to build the package
		buildItem = addMenuItem(menu, "Build", new BuildSelectionListener(fPlatform, parent), SWT.PUSH);

		// Create a button to rebuild the package
		rebuildItem = addMenuItem(menu, "Rebuild", new RebuildSelectionListener(fPlatform, parent), SWT.PUSH);

		cleanItem = addMenuItem(menu, "Clean", new CleanSelectionListener(fPlatform, parent), SWT.PUSH);

		// These cascade items start with empty submenus; entries appear only once menuShown fills
		// them for a selected package.
		execItem = addMenuItem(menu, "Execute task", null, SWT.CASCADE);
		execForceItem = addMenuItem(menu, "Force task", null, SWT.CASCADE);
		execForceRebuildItem = addMenuItem(menu, "Force then rebuild", null, SWT.CASCADE);
		execSubMenu = new Menu(menu);
		execForceSubMenu = new Menu(menu);
		execForceRebuildSubMenu = new Menu(menu);
		execItem.setMenu(execSubMenu);
		execForceItem.setMenu(execForceSubMenu);
		execForceRebuildItem.setMenu(execForceRebuildSubMenu);

		new MenuItem(menu, SWT.SEPARATOR);

		// F5 appears in the label and is also bound as the accelerator.
		refreshItem = addMenuItem(menu, "Refresh\tF5", new RefreshSelectionListerner(fPlatform, parent), SWT.PUSH);
		refreshItem.setAccelerator(SWT.F5);

		new MenuItem(menu, SWT.SEPARATOR);

		propertiesItem = addMenuItem(menu, "Properties", new PackagePropertySelectionListener(fPlatform, parent), SWT.PUSH);

	}

	private void createTreeMouseListener(Tree parent) {
		parent.addMouseListener(new PackagePropertyMouseListener(fPlatform, parent));
	}

	private void createTreeKeyListener(Tree parent) {
		parent.addKeyListener(new PackagePropertyKeyListener(fPlatform, parent));
		parent.addKeyListener(new KeyListener(fPlatform, parent));
	}

	/**
	 * Appends at the end of parentMenu; a null listener gives an item with no action, used for
	 * cascade items whose content is their submenu.
	 */
	public MenuItem addMenuItem(Menu parentMenu, String label, SelectionListener listener, int style) {
		MenuItem mItem = new MenuItem(parentMenu, style);
		mItem.setText(label);
		if (listener != null) {
			mItem.addSelectionListener(listener);
		}
		return mItem;
	}

	/**
	 * Inserts at index, which SWT requires to lie between 0 and the current item count; menuShown
	 * always passes 0.
	 */
	public MenuItem addMenuItem(Menu parentMenu, String label, SelectionListener listener, int style, int index) {
		MenuItem mItem = new MenuItem(parentMenu, style, index);
		mItem.setText(label);
		if (listener != null) {
			mItem.addSelectionListener(listener);
		}
		return mItem;
	}

	/**
	 * The caller must pass the ScrolledForm, since parent is cast to it to reach the body.
	 */
	private void createTreeView(Composite parent, FormToolkit toolkit) {
		// Create section
		Section section = toolkit.createSection(
				((ScrolledForm) parent).getBody(), Section.DESCRIPTION
				| Section.TWISTIE);

		section.setActiveToggleColor(toolkit.getHyperlinkGroup().getActiveForeground());
		section.setToggleColor(toolkit.getColors().getColor(IFormColors.SEPARATOR));
		toolkit.createCompositeSeparator(section);
		// Create client area of section
		cparent = toolkit.createComposite(section);
		// Three columns: the first row holds the button composite and the two legend labels, and
		// the tree spans all three columns below them.
		cparent.setLayout(new GridLayout(3,false));
		cparent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite btnComposite;
		btnComposite = toolkit.createComposite(cparent);
		btnComposite.setLayout(new GridLayout(3, true));
		btnComposite.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false));
		Button expandBtn = toolkit.createButton(btnComposite, "Expand all", SWT.PUSH);
		expandBtn.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1));
		expandBtn.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Expands every level through the recursive setExpanded, not only the top rows.
				PackagesTreeEditorPage.this.setExpanded(packagesTree, true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

		});
		Button collapseBtn = toolkit.createButton(btnComposite, "Collapse all", SWT.PUSH);
		collapseBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, true));
		collapseBtn.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				PackagesTreeEditorPage.this.setExpanded(packagesTree, false);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

		});
		// Legend of the package icon colors
		CLabel wspPkgLabel = new CLabel(cparent, SWT.NONE);
		wspPkgLabel.setImage(PlatformUIManager.packageGreenIcon);
		wspPkgLabel.setText("Packages imported as project in workspace (green)");
		// CLabel is not made through the toolkit, so the composite's background is copied
		// explicitly.
		wspPkgLabel.setBackground(cparent.getBackground());

		CLabel extPkgLabel = new CLabel(cparent, SWT.NONE);
		extPkgLabel.setImage(PlatformUIManager.packageRedIcon);
		extPkgLabel.setText("Packages not imported yet (red)");
		extPkgLabel.setBackground(cparent.getBackground());

		// create tree
		packagesTree = toolkit.createTree(cparent, SWT.FULL_SELECTION);
		packagesTree.setHeaderVisible(true);
		// Applies any setEnabled call made before the tree existed.
		packagesTree.setEnabled(isEnabled);

		// Layout the treeView
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		// Keeps the tree at least 450 pixels high even when the grid would give it less.
		gd.minimumHeight = 450;
		packagesTree.setLayoutData(gd);

		// Columns 0 to 4 are the indexes that every setText(index, ...) in this class writes:
		// name, version, language, type and source location.
		TreeColumn nameColumn = new TreeColumn(packagesTree, SWT.LEFT, 0);
		nameColumn.setText("Package Name");
		nameColumn.setWidth(150);
		// Each column gets its own SortTreeItemListener, attached to clicks on its header.
		nameColumn.addSelectionListener(new SortTreeItemListener());

		TreeColumn versionColumn = new TreeColumn(packagesTree, SWT.LEFT, 1);
		versionColumn.setText("Version");
		versionColumn.setWidth(75);
		versionColumn.addSelectionListener(new SortTreeItemListener());

		TreeColumn langColumn = new TreeColumn(packagesTree, SWT.LEFT, 2);
		langColumn.setText("Lang");
		langColumn.setWidth(35);
		langColumn.addSelectionListener(new SortTreeItemListener());

		TreeColumn typeColumn = new TreeColumn(packagesTree, SWT.LEFT, 3);
		typeColumn.setText("Type");
		typeColumn.setWidth(90);
		typeColumn.addSelectionListener(new SortTreeItemListener());

		TreeColumn srcLocColumn = new TreeColumn(packagesTree, SWT.LEFT, 4);
		srcLocColumn.setText("Source location");
		srcLocColumn.setWidth(500);
		srcLocColumn.addSelectionListener(new SortTreeItemListener());

		// Tree view local popup menu
		createTreeMenu(packagesTree);

		// Add property mouse listener
		createTreeMouseListener(packagesTree);

		// Add keyboard listeners
		createTreeKeyListener(packagesTree);

		// Draws form-style borders around the tree and the other children of cparent.
		toolkit.paintBordersFor(cparent);
		section.setText("Package definitions");
		section.setDescription("Control the platform and edit the packages dependency tree");
		section.setClient(cparent);
		section.setExpanded(true);
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	@Override
	public void pageChanged(PageChangedEvent e) {
	}

	@Override
	public void addPart(IFormPart part) {
	}

	@Override
	public void commit(boolean onSave) {
		// Only a save-triggered commit does anything, and it saves with a NullProgressMonitor, so
		// no progress is reported.
		if (onSave)
			doSave(new NullProgressMonitor());
	}

	@Override
	public void dirtyStateChanged() {
	}

	@Override
	public void fireSelectionChanged(IFormPart part, ISelection selection) {
	}

	@Override
	public Object getContainer() {
		// Apart from getForm and getToolkit, the IManagedForm accessors here return null or do
		// nothing, so callers cannot rely on them.
		return null;
	}

	@Override
	public ScrolledForm getForm() {
		// Null until createFormContent has run.
		return form;
	}

	@Override
	public Object getInput() {
		return null;
	}

	@Override
	public IMessageManager getMessageManager() {
		return null;
	}

	@Override
	public IFormPart[] getParts() {
		return null;
	}

	@Override
	public FormToolkit getToolkit() {
		return toolkit;
	}

	/**
	 * Adds one top-level row per id in the project's package list, silently skipping ids
	 * PlatformManager cannot resolve. Rows are appended, so a second call would duplicate them.
	 */
	public void initialize() {
		for(String pkgId: fPlatform.getListPackages()) {
			IPlatformPackage pkg = PlatformManager.getDefault().getPackageFromId(pkgId);
			if (pkg != null)
				addPkgToTree(packagesTree, pkg);
		}
		// Collapses all levels so that at first only the top-level packages show.
		setExpanded(packagesTree, false);
		// Reads the enabled state from the editor, which again must be a PlatformManifestEditor.
		setEnabled(((PlatformManifestEditor)getEditor()).isEnabled());
	}

	/**
	 * Depth-first: each item is set, then its children through the TreeItem overload, down to the
	 * leaves.
	 */
	private void setExpanded(Tree tree, boolean expand) {
		for (TreeItem item: tree.getItems()) {
			item.setExpanded(expand);
			setExpanded(item, expand);
		}
	}

	private void setExpanded(TreeItem treeItem, boolean expand) {
		for (TreeItem item: treeItem.getItems()) {
			item.setExpanded(expand);
			setExpanded(item, expand);
		}
	}

	/**
	 * Top-level rows take their child ids from PackageDependency.getDependencies, while nested
	 * rows built by addPkgToTreeItem use every dependency's getPackageId. Each child recursively
	 * gets its own dependencies, so the whole dependency tree under a package is built at once.
	 */
	public void addPkgToTree(Tree pkgTree, IPlatformPackage pkg) {
		TreeItem item = new TreeItem(pkgTree, SWT.NONE);
		item.setImage(PlatformUIManager.getPackageIcon(pkg));
		item.setText(0, pkg.getName());
		item.setText(1, pkg.getVersion());
		item.setText(2, pkg.getType().getLanguage().getName());
		item.setText(3, pkg.getType().getName());
		item.setText(4, pkg.getSourceLocation());
		// The package is stored as row data; menuShown, updateTree and updateTreeItems cast it
		// back.
		item.setData(pkg);
		for(String pkgId: PackageDependency.getDependencies(pkg.getDependencies())) {
			IPlatformPackage depPkg = PlatformManager.getDefault().getPackageFromId(pkgId);
			if (depPkg != null)
				addPkgToTreeItem(item, depPkg);
		}

		// A package without sources shows in bold italic with only its name: the other four
		// columns, filled above, are blanked again.
		if (PlatformManager.isNoSrcPackage(pkg)) {
			FontDescriptor fontDescriptor = FontDescriptor.createFrom(item.getFont(0)).setStyle(SWT.BOLD | SWT.ITALIC);
			Font font = JFaceResources.getResources().createFont(fontDescriptor);
			item.setFont(font);
			item.setText(1, "");
			item.setText(2, "");
			item.setText(3, "");
			item.setText(4, "");
		}
	}

	/**
	 * Same row layout as addPkgToTree, placed under a parent row; a dependency id that does not
	 * resolve leaves no row.
	 */
	public void addPkgToTreeItem(TreeItem pkgTreeItem, IPlatformPackage pkg) {
		TreeItem item = new TreeItem(pkgTreeItem, SWT.NONE);
		item.setImage(PlatformUIManager.getPackageIcon(pkg));
		item.setText(0, pkg.getName());
		item.setText(1, pkg.getVersion());
		item.setText(2, pkg.getType().getLanguage().getName());
		item.setText(3, pkg.getType().getName());
		item.setText(4, pkg.getSourceLocation());
		item.setData(pkg);
		for(IPackageDependency dep: pkg.getDependencies()) {
			IPlatformPackage depPkg = PlatformManager.getDefault().getPackageFromId(dep.getPackageId());
			if (depPkg != null)
				addPkgToTreeItem(item, depPkg);
		}
		if (PlatformManager.isNoSrcPackage(pkg)) {
			FontDescriptor fontDescriptor = FontDescriptor.createFrom(item.getFont(0)).setStyle(SWT.BOLD | SWT.ITALIC);
			Font font = JFaceResources.getResources().createFont(fontDescriptor);
			item.setFont(font);
			item.setText(1, "");
			item.setText(2, "");
			item.setText(3, "");
			item.setText(4, "");
		}
	}

	@Override
	public boolean isStale() {
		return false;
	}

	@Override
	public void reflow(boolean flushCache) {
	}

	/**
	 * Rewrites existing rows in place and adds missing build-time dependency rows; no row is ever
	 * removed here.
	 */
	public void refresh() {
		updateTree(packagesTree);
	}

	@Override
	public void removePart(IFormPart part) {
	}

	@Override
	public void setContainer(Object toContain) {
		return;
	}

	@Override
	public boolean setInput(Object input) {
		return false;
	}

	@Override
	public void staleStateChanged() {
	}

	/**
	 * Every descendant's texts are rewritten from its package, so a blanked no-source row is
	 * refilled and then blanked again. Children are refreshed before the font check, and the bold
	 * italic font, once set, is never reset here.
	 */
	protected void updateTreeItems(TreeItem treeItem) {
		for (TreeItem item:treeItem.getItems()) {
			IPlatformPackage pkg = (IPlatformPackage) item.getData();
			item.setImage(PlatformUIManager.getPackageIcon(pkg));
			item.setText(0, pkg.getName());
			item.setText(1, pkg.getVersion());
			item.setText(2, pkg.getType().getLanguage().getName());
			item.setText(3, pkg.getType().getName());
			item.setText(4, pkg.getSourceLocation());
			updateTreeItems(item);
			if (PlatformManager.isNoSrcPackage(pkg)) {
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

	protected void updateTree(Tree tree) {
		// Covers build events that arrive before createFormContent has built the tree or after it
		// is disposed.
		if (tree == null || tree.isDisposed()) return;

		for (TreeItem item: tree.getItems()) {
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
			// Only top-level rows gain children here: build-time dependencies not yet present are
			// appended through addTreeItem, and updateTreeItems then refreshes all descendants,
			// including rows just added.
			for(String pkgId: PackageDependency.getBuildtimeDependencies(pkg.getDependencies())) {
				IPlatformPackage depPkg = PlatformManager.getDefault().getPackageFromId(pkgId);
				if (depPkg != null)
					addTreeItem(item, depPkg);
			}
			updateTreeItems(item);
		}
	}

	/**
	 * Returns null when pkg is null or parentItem already has a direct child whose data equals
	 * pkg, otherwise the new row. Only direct children are compared, and the new row gets no
	 * children of its own.
	 */
	protected TreeItem addTreeItem(TreeItem parentItem, IPlatformPackage pkg) {
		if (pkg == null) return null;

		TreeItem item;
		for (TreeItem rItem: parentItem.getItems()) {
			if (rItem.getData().equals(pkg)) {
				return null;
			}
		}
		item = new TreeItem(parentItem, SWT.NONE);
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

	/**
	 * Start and change events are ignored; only the end of a run refreshes the tree.
	 */
	@Override
	public void hasStarted(BuildStepsScheduler scheduler) {
	}

	@Override
	public void hasChanged() {
	}

	@Override
	public void hasFinished() {
		// Refreshes on success and failure alike, so rows reflect package state after any run.
		refresh();
	}

	@Override
	public void hasFailed() {
		refresh();
	}

}
