/*
 * Edits one build task of a package in a JFace title-area dialog. It covers the task's name,
 * description, shell script and fakeroot flag, its order among other tasks, the task required from
 * each dependency package, and its user settings. createDialogArea builds the widgets, then
 * create() calls init(), which fills them from the task, the BuildStepsGraph and the package
 * dependencies and copies the task's settings into two case-insensitive maps. Checkbox, button and
 * table edits change only those copies, and updateDynamicWidget redraws the variables table after
 * each one. okPressed writes everything back into the task and captures the task lists that
 * callers read through the ITaskDialog getters once the dialog has closed.
 */
package fr.ac6.platform.ui.dialogs.packageproperty.pages.buildsteps;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.buildsteps.tasks.IShellTask;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.core.settings.Setting;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.dialogs.packageproperty.pages.envvars.EditVarDialog;
import fr.ac6.platform.ui.dialogs.packageproperty.pages.envvars.NewVarDialog;
import fr.ac6.utils.swt.SortTableItemListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class EditTaskDialog extends TitleAreaDialog implements ITaskDialog{

	//GENERAL VARIABLE
	private static final String PAGE_TITLE = "Edit task";
	private static final String PAGE_DESCRIPTION = "Edit the new task information";

	/**
	 * Gives the project used to locate and create the package's local script files; it is also
	 * handed to the task in the constructor.
	 */
	private PlatformProject fPlatform;
	private IPlatformPackage fPackage;
	private BuildStepsGraph fBuildStepsGraph;
	private ITask fTask;
	/**
	 * These three lists are filled only in okPressed, so they stay null when the dialog is
	 * cancelled.
	 */
	private ArrayList<ITask> beforeTasks;
	private ArrayList<ITask> afterTasks;
	private ArrayList<ITask> dependenciesTasks;
	
	
	//PACKAGE AND ENVIRONNEMENT VARIABLE 
	private Map<String,ISetting> fInternalSettings;
	/**
	 * Like the internal map above, this is created in init as a TreeMap with
	 * String.CASE_INSENSITIVE_ORDER, so "PATH" and "path" are one entry; it is null until init
	 * runs, and every listener that writes it can only fire after create() has called init.
	 */
	private Map<String,ISetting> fUserSettings; 
	/**
	 * Holds the names of user settings deleted in the dialog; okPressed removes them from the
	 * task's setting store before the remaining user settings are put back.
	 */
	private ArrayList<String> toRemoveList;

	//GENERAL WIDGETS
	private Text nameText;
	private Text descriptionText;
	private Button alwaysRunCheck;
	/**
	 * Points at the table row currently showing always_run; updateDynamicWidget reassigns it on
	 * every rebuild, as it does sequentialItem.
	 */
	private TableItem alwaysRunItem;
	private Button sequentialCheck;
	private TableItem sequentialItem;
	
	
	//TASK TO RUN WIDGETS
	private Text scriptText;
	private Button editScriptButton;
	private Button browseButton;
	private Button underFakerootCheck;

	//TABS
	private TabFolder mainFolder;
	private TaskListControl tasksBeforeList;
	private TaskListControl tasksAfterList;

	private Table dependencyTable; 
	private Table envVarTable;
	private Combo beforePackageCombo;
	private Combo beforeTaskCombo;

	/**
	 * These are the labels getOrigin writes into the Origin column of the variables table.
	 */
	public static final String USER_VAR = "User";
	public static final String INTERNAL_VAR = "Internal";
	/**
	 * Holds the Add, Edit and Delete buttons of the variables tab; a mouse press in the table
	 * enables them all or disables them all together.
	 */
	private Set<Control> controlSet = new HashSet<Control>();

	/**
	 * Only stores the collaborators and makes the shell resizable; the task gets the platform
	 * here, before init and okPressed use it.
	 */
	public EditTaskDialog(Shell parentShell, IPlatformPackage pkg, PlatformProject platform, BuildStepsGraph buildStepsGraph, ITask task) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);

		fPackage = pkg;
		fPlatform = platform;
		fBuildStepsGraph = buildStepsGraph;
		fTask = task;
		fTask.setPlatform(fPlatform);

	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The dialog area from TitleAreaDialog is wrapped in a three-column content composite that
		// the general group and the tab folder both span fully.
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(dialogArea, SWT.None);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		content.setLayout(new GridLayout(3, false));

		// Creation order sets the visual order: the general group sits above the tab folder.
		createGeneralArea(content);
		createTabFolderArea(content);
		
		return dialogArea;
	}
	

	/**
	 * Inside the three-column group, each label takes one column and its text field spans the
	 * other two, while each checkbox spans all three.
	 */
	private void createGeneralArea(Composite parent) {
		Group generalGrp = new Group(parent, SWT.None);
		GridLayout layout = new GridLayout(3, false);
		generalGrp.setLayout(layout);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		generalGrp.setLayoutData(gd);
		
		//NAME LABEL + TEXT
		Label nameLabel = new Label(generalGrp,SWT.None);
		nameLabel.setText("Name:");
		nameText = new Text(generalGrp, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		//DESCRIPTION LABEL + TEXT
		Label descriptionLabel = new Label(generalGrp,SWT.None);
		descriptionLabel.setText("Description:");
		descriptionText = new Text(generalGrp, SWT.BORDER);
		descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		//SETTINGS CHECKS
		
		//ALWAYS RUN CHECK
		alwaysRunCheck = new Button(generalGrp, SWT.CHECK);
		alwaysRunCheck.setText("Always run (even if done before)");
		alwaysRunCheck.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		// The checkbox writes "true" or "false" under always_run into the user-settings copy,
		// replacing any earlier entry, then redraws the table so the Variables tab shows the same
		// value; the task itself changes only in okPressed.
		alwaysRunCheck.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
	            fUserSettings.put("always_run", new Setting("always_run", alwaysRunCheck.getSelection() ? "true" : "false"));
	            updateDynamicWidget();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		//SEQUENTIAL CHECK
		sequentialCheck = new Button(generalGrp, SWT.CHECK);
		sequentialCheck.setText("Disable parallele build");
		sequentialCheck.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		// This works like the always_run checkbox, but with the sequential_build key.
		sequentialCheck.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
	            fUserSettings.put("sequential_build", new Setting("sequential_build", sequentialCheck.getSelection() ? "true" : "false"));
	            updateDynamicWidget();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});

	}

	/**
	 * The tabs are added in this order: script, ordering, dependency, variables.
	 */
	private void createTabFolderArea(Composite parent) {
		mainFolder = new TabFolder(parent, SWT.None);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		mainFolder.setLayoutData(gd);

		createTaskTypeTab(mainFolder);
		createTaskOrderingTab(mainFolder);
		createDependencyTab(mainFolder);
		createVarsTab(mainFolder);	
		
        // Laying out the folder and the two composites above it sizes the freshly added tabs
        // inside the dialog.
        mainFolder.layout();
        mainFolder.getParent().layout();
        mainFolder.getParent().getParent().layout();
	}

	/**
	 * init disables the script field, both buttons and the fakeroot check when the task is not an
	 * IShellTask.
	 */
	private void createTaskTypeTab(TabFolder parentFolder) {
		TabItem tab = new TabItem(parentFolder, SWT.None);
		tab.setText("Select Task");

		Group group = new Group(parentFolder, SWT.SHADOW_ETCHED_IN);
		GridLayout layout = new GridLayout(3, false);
		group.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessVerticalSpace = true;
		group.setLayoutData(gd);

		scriptText = new Text(group, SWT.BORDER);
		scriptText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		editScriptButton = new Button(group, SWT.PUSH);
		editScriptButton.setText("Edit");
		editScriptButton.addSelectionListener(new EditScriptSelectionListener());
		
		browseButton =  new Button(group, SWT.PUSH);
		browseButton.setText("Browse");
		browseButton.addSelectionListener(new BrowseSelectionListener());

		underFakerootCheck = new Button(group, SWT.CHECK);
		underFakerootCheck.setText("Under fakeroot");
		underFakerootCheck.setToolTipText("This task will be executed under fakeroot");
		underFakerootCheck.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		tab.setControl(group);
	}

	/**
	 * Both lists read the same graph; init fills "Previous tasks" with the task's children in the
	 * graph and "Following tasks" with its parents.
	 */
	private void createTaskOrderingTab(TabFolder parentFolder) {
		TabItem tab = new TabItem(parentFolder, SWT.None);
		tab.setText("Ordering");

		Composite composite = new Composite(parentFolder, SWT.None);
		composite.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);

		tasksBeforeList = new TaskListControl(composite, "Previous tasks", fBuildStepsGraph);
		tasksAfterList = new TaskListControl(composite, "Following tasks", fBuildStepsGraph);

		tab.setControl(composite);
	}

	/**
	 * init adds one row per package dependency: column 0 holds the package name and column 1 the
	 * required task's name. Each row's data holds the chosen ITask, or nothing while it shows
	 * "Default". The table's own data maps each package name to its package.
	 */
	private void createDependencyTab(TabFolder parentFolder) {
		TabItem tab = new TabItem(parentFolder, SWT.None);
		tab.setText("Dependency");

		Composite composite = new Composite(parentFolder, SWT.None);
		composite.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);

		dependencyTable = new Table(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		dependencyTable.setHeaderVisible(true);
		dependencyTable.setLinesVisible(true);
		dependencyTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		dependencyTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {	}

			@Override
			public void mouseDown(MouseEvent e) {}

			@Override
			public void mouseDoubleClick(MouseEvent e) {

				TableItem item = getDependencySelection();
				if (item == null) {
					return;
				}
				
				// The package name in column 0 is the key under which init stored the package on
				// the table, which gives the graph whose tasks SelectTaskDialog lists.
				IPlatformPackage depPkg = (IPlatformPackage) dependencyTable.getData(item.getText(0)); 
				SelectTaskDialog dialog = new SelectTaskDialog(getShell(),depPkg.getBuildStepsGraph());
				// The row changes only when the user confirms and picks a task; cancelling keeps
				// the previous choice.
				if (dialog.open() == Window.OK) {
					ITask task = dialog.getValue();				
					if (task != null ) {
						item.setText(1, task.getName());
						item.setData(task);
					}
				}

			}
		});

		TableColumn nameColumn = new TableColumn(dependencyTable, SWT.LEFT, 0);
		nameColumn.setText("Package");
		nameColumn.setWidth(100);

		TableColumn taskColumn = new TableColumn(dependencyTable, SWT.LEFT, 1);
		taskColumn.setText("Task required");
		taskColumn.setWidth(150);

		dependencyTable.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite btnContent = new Composite(composite, SWT.None);
		btnContent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnContent.setLayout(new GridLayout(2,true));

		//SET DEFAULT BUTTON		
		Button defaultButton = new Button(btnContent, SWT.PUSH);
		defaultButton.setText("Set default");
		defaultButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//EDIT BUTTON
		Button editButton = new Button(btnContent, SWT.PUSH);
		editButton.setText("Edit");
		editButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The Edit button repeats the double-click action on the selected dependency row.
		editButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {	}

			@Override
			public void widgetSelected(SelectionEvent event) {	

				TableItem item = getDependencySelection();
				if (item == null) {
					return;
				}
				
				IPlatformPackage depPkg = (IPlatformPackage) dependencyTable.getData(item.getText(0)); 
				SelectTaskDialog dialog = new SelectTaskDialog(getShell(), depPkg.getBuildStepsGraph());
				
				if (dialog.open() == Window.OK) {
					ITask task = dialog.getValue();				
					if (task != null ) {
						item.setText(1, task.getName());
						item.setData(task);
					}
				}

			}
		});
		tab.setControl(composite);
	}

	/**
	 * The two-column layout puts the settings table on the left and the button column on the
	 * right.
	 */
	private void createVarsTab(TabFolder parentFolder) {
		TabItem tab = new TabItem(parentFolder, SWT.None);
		tab.setText("Variables");

		Composite composite = new Composite(parentFolder, SWT.None);
		composite.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);

		createVarsTableArea(composite);
		createButtonsArea(composite);

		tab.setControl(composite);


	}

	/**
	 * Each row stores its ISetting as keyed data under the setting's name (item.setData(name,
	 * setting)), so every lookup here reads getData(getText(0)).
	 */
	private void createVarsTableArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.None);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout());

		envVarTable = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		envVarTable.setHeaderVisible(true);
		envVarTable.setLinesVisible(true);

		envVarTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		envVarTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {	}

			@Override
			public void mouseDown(MouseEvent e) {

				TableItem selectedItem = getSelection(); 
				ISetting setting = null;
				
				if (selectedItem != null && selectedItem.getData(selectedItem.getText(0)) instanceof ISetting) {
					setting = (ISetting)selectedItem.getData(selectedItem.getText(0));
				}
				
				if (setting != null) {
					
					if ((setting.getName() != null) && (setting.isUser())) {
						for (Control c : controlSet) {
							c.setEnabled(true);
						}			
						return;
					}
				}
				for (Control c : controlSet) {
					c.setEnabled(false);
				}	

			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {

				TableItem[] selectedItems = ((Table)e.widget).getSelection();
				ISetting setting;
				TableItem selectedItem;
				 
				if ((selectedItems != null) && (selectedItems.length > 0)) {
					selectedItem = selectedItems[0];
					setting = (ISetting)selectedItem.getData(selectedItem.getText(0));

					if (setting != null && setting.isUser()) {
						EditVarDialog dialog = new EditVarDialog(getShell(), setting.getName(), setting.getValue());
						dialog.open();
						if (dialog.getReturnCode() == Window.OK) {
							Entry<String, String> entry = dialog.getValue();
							fUserSettings.put(entry.getKey(), new Setting(entry.getKey(),entry.getValue()));
							updateDynamicWidget();
						}
					}else {
						EditVarDialog dialog = new EditVarDialog(getShell(), setting.getName(), setting.getValue(), false);
						dialog.open();
					}
				}
			}
		});
		
		// Each of the three columns gets its own SortTableItemListener, so clicking any header
		// sorts the rows.
		TableColumn nameColumn = new TableColumn(envVarTable, SWT.LEFT, 0);
		nameColumn.setText("Name");
		nameColumn.setWidth(100);
		nameColumn.addSelectionListener(new SortTableItemListener());

		TableColumn valueColumn = new TableColumn(envVarTable, SWT.LEFT, 1);
		valueColumn.setText("Value");
		valueColumn.setWidth(200);
		valueColumn.addSelectionListener(new SortTableItemListener());

		TableColumn originColumn = new TableColumn(envVarTable, SWT.LEFT, 2);
		originColumn.setText("Origin");
		originColumn.setWidth(100);
		originColumn.addSelectionListener(new SortTableItemListener());
		
	}

	/**
	 * Returns the first selected row of the variables table, or null when nothing is selected.
	 */
	private TableItem getSelection() {
		TableItem item = null;
		if (envVarTable.getSelectionCount() > 0) {
			item = envVarTable.getSelection()[0];
		}
		return item;
	}

	private void createButtonsArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.None);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, true));
		composite.setLayout(new GridLayout());

		createAddVarButton(composite, new GridData(SWT.FILL, SWT.TOP, true, true));
		createEditVarButton(composite, new GridData(SWT.FILL, SWT.TOP, true, true));
		createDeleteVarButton(composite, new GridData(SWT.FILL, SWT.TOP, true, true));
	}

	/**
	 * NewVarDialog receives a copy of the user settings, so nothing it does to that map reaches
	 * fUserSettings. On OK the new pair is put under its name; because the map ignores case, a
	 * name differing only in case replaces the existing entry.
	 */
	private void createAddVarButton(Composite parent, GridData griddata) {
		Button addEnvBtn = new Button(parent, SWT.PUSH);
		addEnvBtn.setText("Add");
		addEnvBtn.setLayoutData(griddata);
		addEnvBtn.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Map<String, ISetting> userSettings = new HashMap<String, ISetting>();
				userSettings.putAll(fUserSettings);
				NewVarDialog dialog = new NewVarDialog(getShell(), userSettings);
				dialog.open();
				if (dialog.getReturnCode() == Window.OK) {
					Entry<String, String> entry = dialog.getValue();
					fUserSettings.put(entry.getKey(), new Setting(entry.getKey(),entry.getValue()));
					updateDynamicWidget();
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {	}
		});

		controlSet.add(addEnvBtn);
	}

	/**
	 * Opens EditVarDialog on whichever row is selected. A confirmed result is always stored as a
	 * user setting and the table is redrawn.
	 */
	private void createEditVarButton(Composite parent, GridData griddata) {
		Button editEnvBtn = new Button(parent, SWT.PUSH);
		editEnvBtn.setText("Edit");
		editEnvBtn.setLayoutData(griddata);
		editEnvBtn.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem selectedItem = getSelection();
				if (selectedItem != null) {
					ISetting setting = (ISetting) selectedItem.getData(selectedItem.getText(0));
					if (setting == null){
						return;
					}else {
						EditVarDialog dialog = new EditVarDialog(getShell(), setting.getName(), setting.getValue());
						dialog.open();
						if (dialog.getReturnCode() == Window.OK) {
							Entry<String, String> entry = dialog.getValue();
							fUserSettings.put(entry.getKey(), new Setting(entry.getKey(),entry.getValue()));
							updateDynamicWidget();
						}
					}
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		controlSet.add(editEnvBtn);
	}

	/**
	 * Only user settings can be deleted. After the CONFIRM dialog returns true, the name is queued
	 * in toRemoveList and dropped from the user-settings copy, so okPressed can remove it from the
	 * task's store too.
	 */
	private void createDeleteVarButton(Composite parent, GridData griddata) {
		Button delEnvBtn = new Button(parent, SWT.PUSH);
		delEnvBtn.setText("Delete");
		delEnvBtn.setLayoutData(griddata);
		delEnvBtn.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem selectedItem = getSelection();
				if (selectedItem == null) {
					return;
				}
				ISetting setting = (ISetting)selectedItem.getData(selectedItem.getText(0));
				if (setting.isUser()) {
					boolean toDel = MessageDialog.open(MessageDialog.CONFIRM, getShell(), "Warning", "Confirm delete " + setting.getName(), SWT.NONE);
					if (toDel) {
						toRemoveList.add(selectedItem.getText(0));
						fUserSettings.remove(selectedItem.getText(0));
						updateDynamicWidget();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		controlSet.add(delEnvBtn);
	}

	/**
	 * Rebuilds the variables table from both maps. It does nothing before the tab is created or
	 * after it is disposed. All internal rows come first, then the user rows, each group in
	 * case-insensitive key order. For example, internal {ARCH} and user {always_run=true, FOO=1}
	 * give the rows ARCH, always_run, FOO, and the always_run checkbox becomes checked.
	 */
	public void updateDynamicWidget(){
		if (envVarTable != null) {
			if (!envVarTable.isDisposed()) {

				//REMOVE ALL THE ENTRY FROM TABLEITEM DATA 
				envVarTable.removeAll();
				
				// FILL THE INTERNAL SETTINGS PART
				TableItem item;
				for (String key : fInternalSettings.keySet()) {
					
					item = new TableItem(envVarTable, SWT.None);
					item.setText(0,fInternalSettings.get(key).getName());
					item.setText(1,fInternalSettings.get(key).getValue());
					item.setText(2, getOrigin(fInternalSettings.get(key)));
					item.setData(fInternalSettings.get(key).getName(), fInternalSettings.get(key));
				}
				//FILL THE USER SETTINGS PART
				for (String key : fUserSettings.keySet()) {
					
					item = new TableItem(envVarTable, SWT.None);
					item.setText(0,fUserSettings.get(key).getName());
					item.setText(1,fUserSettings.get(key).getValue());
					item.setText(2, getOrigin(fUserSettings.get(key)));
					item.setData(fUserSettings.get(key).getName(), fUserSettings.get(key));

					// A checkbox is checked only when the row's value is exactly "true"; any other
					// text, such as "TRUE", leaves it unchecked.
					if (key.equals("sequential_build")) {
						sequentialItem = item;
						sequentialCheck.setSelection(sequentialItem.getText(1).equals("true"));
					}else if (key.equals("always_run")) {
						alwaysRunItem = item;
						alwaysRunCheck.setSelection(alwaysRunItem.getText(1).equals("true"));
					}
				}
			}
		}
	}

	/**
	 * Returns the first selected dependency row, or null when no row is selected.
	 */
	private TableItem getDependencySelection() {
		if ((dependencyTable.getSelectionCount() > 0) || (dependencyTable.getSelectionIndex() != -1)) {			
			return dependencyTable.getSelection()[0];	
		}
		return null;
	}

	/**
	 * super.create() runs createDialogArea, so every widget exists before init fills it.
	 */
	@Override
	public void create() {
		super.create();

		super.getShell().setText(PAGE_TITLE);
		this.setTitle(PAGE_TITLE);
		this.setMessage(PAGE_DESCRIPTION, IMessageProvider.INFORMATION);
		this.setHelpAvailable(false);


		// INIT DIALOG
		init();
	}

	/**
	 * Widgets are filled first, then the setting maps are built, and only then is
	 * updateDynamicWidget called, because it reads both maps.
	 */
	protected void init(){

		if (fTask.getName() != null) {
			nameText.setText(fTask.getName());
		}

		if (fTask.getDescription() != null) {
			descriptionText.setText(fTask.getDescription());
		}

		if (fTask instanceof IShellTask) {
			if (((IShellTask) fTask).getScriptName() != null) {
				scriptText.setText(((IShellTask) fTask).getScriptName());
				scriptText.setToolTipText(((IShellTask) fTask).getScript().getAbsolutePath());	
			}
			if (((IShellTask) fTask).isFakeroot()) {
				underFakerootCheck.setSelection(true);
			}
		}else {
			scriptText.setEnabled(false);
			underFakerootCheck.setEnabled(false);
			editScriptButton.setEnabled(false);
			browseButton.setEnabled(false);
		}

		// Children of the task in the graph are listed as previous tasks and parents as following
		// tasks.
		for (ITask taskBefore : fBuildStepsGraph.getChildrenOf(fTask)) {
			tasksBeforeList.addTask(taskBefore);
		}

		for (ITask taskAfter : fBuildStepsGraph.getParentsOf(fTask)) {
			tasksAfterList.addTask(taskAfter);
		}

		// Each dependency's package is resolved by id through PlatformManager. A row shows
		// "Default" with no data unless one of the dependency task ids recorded for this task
		// names a task in that package's graph; when several ids match, the last one wins.
		for (IPackageDependency dep : fPackage.getDependencies()) {

			IPlatformPackage pkg = PlatformManager.getDefault().getPackageFromId(dep.getPackageId());

			TableItem item = new TableItem(dependencyTable, SWT.None);
			item.setText(0, pkg.getName());
			
			String depTask = "Default";
			for (String taskId : fBuildStepsGraph.getDependencyTaskIdFrom(fTask)) {
				ITask task = pkg.getBuildStepsGraph().getTask(taskId);
				if (task != null) {
					depTask = task.getName();
					item.setData(task);
				}
			}
			item.setText(1,depTask);
			dependencyTable.setData(pkg.getName(), pkg);
		}
		// Edits work on these copies of the task's stores. The task's setting store changes only
		// in okPressed, so cancelling discards every variable edit.
		fInternalSettings = new TreeMap<String, ISetting>(String.CASE_INSENSITIVE_ORDER);
		fInternalSettings.putAll(fTask.getDynamicSettingStore().getMapInternalSettings());
		fUserSettings = new TreeMap<String, ISetting>(String.CASE_INSENSITIVE_ORDER);
		fUserSettings.putAll(fTask.getSettingStore().getMapUserSettings());
		toRemoveList = new ArrayList<>();
		updateDynamicWidget();

		// The parent shell is laid out again after the widgets are filled.
		getParentShell().layout();
	}

	/**
	 * Everything is read from the widgets before super.okPressed(), since the dialog's widgets are
	 * disposed once it closes.
	 */
	@Override
	protected void okPressed(){ 
								
		fTask.setName(nameText.getText());
		fTask.setDescription(descriptionText.getText());
		
		if (fTask instanceof IShellTask) {
			// An empty script field leaves the task's script name unchanged.
			if (!scriptText.getText().isEmpty()) {
				// A browsed script is copied into the package's local scripts, where the task finds it
				if (scriptText.getData() instanceof File) {
					copyScriptIntoLocal((File) scriptText.getData());
				}
				((IShellTask) fTask).setScriptName(scriptText.getText());
			}
			((IShellTask) fTask).setFakeroot(underFakerootCheck.getSelection());
		}
		
		// These lists are captured now for the getters, which callers use after the widgets are
		// gone.
		beforeTasks = tasksBeforeList.getTasks();
		afterTasks = tasksAfterList.getTasks();
		dependenciesTasks = getTabDependenciesTasks();
		
		// Removals run before putAll. A setting deleted and then added again under the same name
		// therefore ends with its new value: deleting FOO queues FOO, re-adding FOO=2 puts it back
		// in the copy, and the store first loses FOO, then receives FOO=2.
		if (fUserSettings != null) {
			for (String key : toRemoveList) {
				fTask.getSettingStore().getMapSettings().remove(key);
			}
			fTask.getSettingStore().getMapSettings().putAll(fUserSettings);
		}
		
		super.okPressed();
	}

	/**
	 * Returns one entry per dependency row, in table order; a row still at "Default" adds null, so
	 * the list length always equals the row count.
	 */
	private ArrayList<ITask> getTabDependenciesTasks(){
		ArrayList<ITask> depList = new ArrayList<>();

		for (TableItem item : dependencyTable.getItems()) {
			depList.add((ITask) item.getData());
		}
		return depList;
	}

	/**
	 * Copies the chosen file into the package's local scripts folder and returns the new workspace
	 * file. On a missing source file or a CoreException from the workspace it shows an error
	 * dialog and returns null.
	 */
	private IFile copyScriptIntoLocal(File scriptFile) {

		try {
			InputStream contents;
			IFile iFile = fPlatform.getLocalScript(scriptFile.getName(), this.fTask.getPackage());
			IFolder scriptFolder = fPlatform.getBuildStepsScriptsIFolder(this.fTask.getPackage());
			if (!scriptFolder.exists()) {
				// Its parents may be on disk only, or missing: it is made on disk, then refreshed
				scriptFolder.getLocation().toFile().mkdirs();
				scriptFolder.refreshLocal(IResource.DEPTH_ZERO, null);
			}
			// The stream is handed to IFile.create, which reads the content into the new workspace
			// file; create's true argument is its force flag.
			contents = new FileInputStream(scriptFile);
			iFile.create(contents, true, null);
			// A depth-one refresh of the folder makes the workspace list the new file.
			scriptFolder.refreshLocal(IResource.DEPTH_ONE, null);
			return iFile;
		} catch (FileNotFoundException e){

			PlatformPlugin.errorDialog("Error", "Cannot find the script file", e);
			e.printStackTrace();
		} catch (CoreException e1) {
			PlatformPlugin.errorDialog("Error", "Cannot import the script file", e1);
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the task object that was passed in, which okPressed has edited in place.
	 */
	@Override
	public ITask getTask() {
		return fTask;
	}

	/**
	 * These getters return null until OK has been pressed.
	 */
	@Override
	public ArrayList<ITask> getBeforeTasks() {
		return beforeTasks;
	}

	@Override
	public ArrayList<ITask> getAfterTasks() {
		return afterTasks;
	}

	@Override
	public ArrayList<ITask> getDependenciesTasks() {
		return dependenciesTasks;
	}

	/**
	 * The dialog starts in the workspace root, or in prevFilePath when that path exists on disk.
	 * It returns the chosen path, or null when the user cancels.
	 */
	public String openFileDialog(Shell shell, String name, String prevFilePath) {
		FileDialog dialog = new FileDialog(shell);
		if (name != null) {
			dialog.setText(name);
		} else {
			dialog.setText("Select a file...");
		}
		dialog.setFilterPath(PlatformPlugin.getWorkspace().getRoot().getLocation().toOSString());
		if ((prevFilePath != null) && (!prevFilePath.isEmpty())) {
			File path = new File(prevFilePath);
			if (path.exists()) {
				dialog.setFilterPath(path.getAbsolutePath());
			}
		}
		return dialog.open();
	}

	/**
	 * A user setting is reported as User even if it is also internal; a setting that is neither,
	 * or null, yields null.
	 */
	private String getOrigin(ISetting setting){
		if (setting != null) {
			
			if(setting.isUser()) {
				return USER_VAR;
			}else if (setting.isInternal()) {
				return INTERNAL_VAR;
			}
		}
		return null;
	}
	
	
	/**
	 * Refills the task combo from the selected package. An empty package choice lists this
	 * dialog's own graph; otherwise it lists the graph of the package stored under the chosen
	 * name. Each task is stored under its name as combo data.
	 */
	public class PackageSelectionListener implements SelectionListener {
	
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
	
		}
		@Override
		public void widgetSelected(SelectionEvent e) {
			beforeTaskCombo.removeAll();
			if (beforePackageCombo.getText().isEmpty()) {
				for (ITask task : fBuildStepsGraph.getListTasks()) {
					beforeTaskCombo.add(task.getName());
					beforeTaskCombo.setData(task.getName(), task);
				}
			}else {
				IPlatformPackage pkg = (IPlatformPackage)beforePackageCombo.getData(beforePackageCombo.getText());
				if (pkg != null) {
					for (ITask task : pkg.getBuildStepsGraph().getListTasks()) {
						beforeTaskCombo.add(task.getName());
						beforeTaskCombo.setData(task.getName(), task);
					}
				}
			}
		}
	}
	
	/**
	 * For a shell task, a script not yet among the package's local scripts is copied there first,
	 * so the text editor opens the package's own copy found through findScriptIFile.
	 */
	public class EditScriptSelectionListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			if (fTask instanceof IShellTask) {
				IShellTask shellTask = (IShellTask) fTask;
				if (!fPlatform.isLocalScript(shellTask.getScriptName(), shellTask.getPackage())) {
					copyScriptIntoLocal(new File(shellTask.findScript()));
				}

				IFile scriptIFile = shellTask.findScriptIFile();

				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry().findEditor("org.eclipse.ui.DefaultTextEditor");
				try {
					page.openEditor(new FileEditorInput(scriptIFile), desc.getId());
				} catch (PartInitException ex) {
					PlatformPlugin.errorDialog("Error", "Cannot open the script editor", ex);
					ex.printStackTrace();
				}
			}

		}
	}

	/**
	 * Browse accepts a file only when it exists on disk; a cancelled or empty choice leaves the
	 * field unchanged.
	 */
	public class BrowseSelectionListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			String filePath = openFileDialog(getShell(), null,null);
			if ((filePath != null) && (!filePath.isEmpty())) {

				File scriptFile = new File(filePath);
				if (scriptFile.exists()) {
					// Only the file name goes into the field. The chosen File is kept as widget data,
					// and okPressed copies it into the local scripts.
					scriptText.setText(scriptFile.getName());
					scriptText.setData(scriptFile);
				}
			}
		}
	}
}
