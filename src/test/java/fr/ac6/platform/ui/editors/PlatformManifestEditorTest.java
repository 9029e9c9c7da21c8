/*
 * Runs the platform manifest editor in a full workbench created for each test, on a fresh import
 * of the example project. The Packages page's menu listeners are called directly, with their
 * dialog factories or confirmation methods overridden so that nothing waits for a user. inEditor
 * opens the editor in postStartup, fills the editor, platform, page and tree fields, and runs the
 * body. It then closes the workbench and rethrows any failure once createAndRunWorkbench has
 * returned. Build actions schedule jobs, which run() waits for while it keeps dispatching UI
 * events. Small helpers locate tree items by package id, files under the project location, and
 * widgets by recursive search.
 */
package fr.ac6.platform.ui.editors;

import static org.junit.Assert.*;

import fr.ac6.platform.core.PlatformCore;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.tasks.CompileTask;
import fr.ac6.platform.core.buildsteps.tasks.ConfigureTask;
import fr.ac6.platform.core.buildsteps.tasks.FetchShellTask;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.core.buildsteps.tasks.PopulateSysrootTask;
import fr.ac6.platform.core.dependencies.PackageDependency;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.definitions.ui.IImportMenuItem;
import fr.ac6.platform.parsers.PackageDefinitionParser;
import fr.ac6.platform.parsers.PlatformDefinitionParser;
import fr.ac6.platform.test.EclipseRuntime;
import fr.ac6.platform.ui.PlatformUIManager;
import fr.ac6.platform.ui.PlatformUIMessages;
import fr.ac6.platform.ui.dialogs.ImportPackageDialog;
import fr.ac6.platform.ui.dialogs.NewPackageDialog;
import fr.ac6.platform.ui.dialogs.packageproperty.pages.buildsteps.EditTaskDialog;
import fr.ac6.platform.ui.editors.pages.PackagesTreeEditorPage;
import fr.ac6.platform.ui.editors.pages.arch.ArchSettingsEditorPage;
import fr.ac6.platform.ui.editors.pages.listeners.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The platform editor opened on the example platform in a workbench, its
 * Packages page and the listeners of its menu, behind the licence.
 */
public class PlatformManifestEditorTest {

	private IProject project;
	/**
	 * These four fields are set in postStartup just before the body runs, so they hold the current
	 * workbench's objects only inside inEditor.
	 */
	private PlatformManifestEditor editor;
	private PackagesTreeEditorPage page;
	private PlatformProject platform;
	private Tree tree;

	/** The workbench needs every bundle started and an application context. */
	@BeforeClass
	public static void startBundles() throws Exception {
		BundleContext context = EclipseRuntime.start();
		// The event bundle is started first, and persistently, before every other bundle is
		// started.
		for (Bundle bundle : context.getBundles())
			if (bundle.getSymbolicName().equals("org.eclipse.equinox.event"))
				bundle.start();
		for (Bundle bundle : context.getBundles()) {
			try {
				// Fragments cannot be started, so bundles with a Fragment-Host header are skipped.
				// START_TRANSIENT leaves the bundles' persistent start setting untouched.
				if (bundle.getHeaders().get("Fragment-Host") == null)
					bundle.start(Bundle.START_TRANSIENT);
			} catch (Exception e) {
				// org.eclipse.core.net fails here, unneeded
			}
		}
		// The proxy answers getArguments with an empty application.args array and returns null for
		// every other method.
		context.registerService(IApplicationContext.class, (IApplicationContext) Proxy.newProxyInstance(
				PlatformManifestEditorTest.class.getClassLoader(), new Class[] { IApplicationContext.class },
				(proxy, method, args) -> method.getName().equals("getArguments") ? Map.of("application.args", new String[0]) : null), null);
		// error dialogs do not open, so none waits for a click
		ErrorDialog.AUTOMATED_MODE = true;
	}

	@Before
	public void importExample() throws Exception {
		project = EclipseRuntime.importProject(new File("example"), "example");
		// Package projects left over by an earlier test are deleted, contents included, so that
		// each test starts without them.
		for (String id : new String[] { "hello_1.0-r0", "libgreet_1.0-r0" })
			project.getWorkspace().getRoot().getProject(id).delete(true, true, null);
	}

	/** Runs the body in a new workbench, the editor open on the example's platform manifest. */
	private void inEditor(ThrowingRunnable body) throws Throwable {
		// The anonymous advisor records the failure in this array, and it is rethrown only after
		// the workbench has closed.
		Throwable[] failure = new Throwable[1];
		// This blocks until postStartup closes the workbench.
		PlatformUI.createAndRunWorkbench(Display.getDefault(), new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective";
			}

			@Override
			public void postStartup() {
				IWorkbenchPage wbPage = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					editor = (PlatformManifestEditor) IDE.openEditor(wbPage, project.getFile("ac6_platform_manifest.xml"));
					platform = editor.getPlatform();
					page = (PackagesTreeEditorPage) editor.findPage(PackagesTreeEditorPage.PAGE_ID);
					tree = find(page.getForm(), Tree.class).get(0);
					body.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				// These lines run whether or not the body failed, since every Throwable is caught
				// above. Editors are closed without saving.
				wbPage.closeAllEditors(false);
				getWorkbenchConfigurer().getWorkbench().close();
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/**
	 * Contributed to the import menu through the extension XML in the first test. Its listener is
	 * built with a null platform and tree, and only its label is checked.
	 */
	public static class ImportItem implements IImportMenuItem {
		@Override
		public String getLabel() {
			return "From elsewhere";
		}

		@Override
		public SelectionListener getListener() {
			return new PackageImportSelectionListener(null, null);
		}
	}

	@Test
	public void editorShowsTheTreeDisabledBehindTheLicence() throws Throwable {
		String xml = "<plugin><extension point=\"fr.ac6.platform.importMenuItems\"><importMenuItem class=\""
				+ ImportItem.class.getName() + "\"/></extension></plugin>";
		ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		// The contribution is added to the live registry under the fr.ac6.platform bundle before
		// the editor builds its menu.
		registry.addContribution(new ByteArrayInputStream(xml.getBytes()), ContributorFactoryOSGi.createContributor(
				Platform.getBundle("fr.ac6.platform")), false, null, null, registry.getTemporaryUserToken());
		inEditor(() -> {
			// With no licence, the editor and the tree are disabled, and the first label in the
			// form body shows the licence error.
			assertFalse(editor.isEnabled());
			assertFalse(tree.isEnabled());
			Label licence = find(page.getForm().getBody(), Label.class).get(0);
			assertEquals(PlatformUIMessages.PlatformLicense_error_message, licence.getText());
			assertTrue(licence.getVisible());

			assertEquals(2, tree.getItemCount());
			TreeItem hello = item("hello_1.0-r0");
			// Column 4 shows the source location with its variable left unexpanded.
			assertEquals("${PLATFORM_LOC}/sources/hello", hello.getText(4));
			assertEquals("libgreet", hello.getItem(0).getText());
			// Before any build, hello shows the red icon; after a build it turns green.
			assertSame(PlatformUIManager.packageRedIcon, hello.getImage());

			// The import submenu is the third item of the first item's submenu, and the
			// contributed entry follows From workspace.
			Menu importMenu = tree.getMenu().getItem(0).getMenu().getItem(2).getMenu();
			assertEquals("From workspace", importMenu.getItem(0).getText());
			assertEquals("From elsewhere", importMenu.getItem(1).getText());
		});
	}

	@Test
	public void newPackageRefusesEmptyAndExistingIds() throws Throwable {
		inEditor(() -> {
			// widgetSelected is passed null, so the listener must not read the event.
			new PackageNewSelectionListener(platform, tree) {
				@Override
				protected NewPackageDialog createDialog(IPlatformPackage model) {
					return new NewPackageDialog(getShell(), model) {
						@Override
						public int open() {
							// create() builds the widgets without blocking. Each failing okPressed
							// leaves an error message, while the final one, with a new id and a
							// source location, closes the dialog with OK.
							create();
							okPressed();
							assertEquals("The package name is empty", getErrorMessage());
							nameText.setText("hello");
							versionText.setText("1.0");
							// Name hello, version 1.0 and revision r0 make the id hello_1.0-r0,
							// which already exists.
							revisionText.setText("r0");
							okPressed();
							assertEquals("The package hello_1.0-r0 already exists", getErrorMessage());
							nameText.setText("newpkg");
							srcLocText.setText("/src/newpkg");
							okPressed();
							return getReturnCode();
						}
					};
				}
			}.widgetSelected(null);
			// The new package must show up in the tree, in the platform manifest and as a manifest
			// file in its own folder.
			assertEquals("/src/newpkg", item("newpkg_1.0-r0").getText(4));
			assertTrue(PlatformDefinitionParser.parse(project).getListPackages().contains("newpkg_1.0-r0"));
			assertTrue(file("packages/newpkg_1.0-r0/ac6_package_manifest.xml").exists());
		});
	}

	@Test
	public void copyKeepsSourceSettingsAndDependencies() throws Throwable {
		inEditor(() -> {
			IPlatformPackage hello = PlatformManager.getDefault().getPackageFromId("hello_1.0-r0");
			// A user setting is added so that the copy can be checked for it.
			hello.getSettingStore().addNewSetting("CFLAGS", "CFLAGS", "-O2", "user");
			tree.setSelection(item(hello.getId()));
			new PackageCopySelectionListener(platform, tree) {
				@Override
				protected NewPackageDialog createDialog(IPlatformPackage model) {
					return new NewPackageDialog(getShell(), model) {
						@Override
						public int open() {
							create();
							// Only the version changes, so the copy's id becomes hello_2.0-r0.
							versionText.setText("2.0");
							okPressed();
							return getReturnCode();
						}
					};
				}
			}.widgetSelected(null);
			IPlatformPackage copy = PlatformManager.getDefault().getPackageFromId("hello_2.0-r0");
			assertEquals(hello.getSourceLocation(), copy.getSourceLocation());
			assertEquals("-O2", copy.getSettingStore().getValue("CFLAGS"));
			assertEquals(hello.getDependencies(), copy.getDependencies());
			assertEquals("libgreet", item(copy.getId()).getItem(0).getText());
			// building the copy builds what it needs
			ITask needed = PlatformManager.getDefault().getPackageFromId("libgreet_1.0-r0").getBuildStepsGraph().getTaskFromClass(PopulateSysrootTask.class);
			// The copy's Configure task has libgreet's PopulateSysroot task among its children, so
			// building the copy builds that task first.
			assertTrue(copy.getBuildStepsGraph().getChildrenOf(copy.getBuildStepsGraph().getTaskFromClass(ConfigureTask.class)).contains(needed));
			// its manifest lists them, so deleting the needed package lists it among the dependants
			assertTrue(new TreeSet<IPlatformPackage>(PlatformManager.getListDependants(platform, needed.getPackage())).contains(copy));
		});
	}

	@Test
	public void importAddsCheckedPackagesOfOtherPlatforms() throws Throwable {
		// A second project, imported from the same example folder, supplies a package that is not
		// yet in this platform.
		IProject other = EclipseRuntime.importProject(new File("example"), "other");
		IPlatformPackage extra = PlatformCore.getDefault().getPlatformPackageType("fr.ac6.platform.c.package").getFactory()
				.createPlatformPackage("extra", "1.0", "r0");
		extra.getDependencies().add(new PackageDependency("buildtime", "libgreet_1.0-r0"));
		PackageDefinitionParser.writePackage(other, extra);
		PackageDefinitionParser.writePackage(other, extra);
		List<String> listed = new ArrayList<String>();
		inEditor(() -> {
			new PackageImportSelectionListener(platform, tree) {
				@Override
				protected ImportPackageDialog createDialog(File[] pkgFolders) {
					return new ImportPackageDialog(getShell(), pkgFolders) {
						@Override
						public int open() {
							create();
							for (TableItem item : pkgTable.getItems()) {
								listed.add(item.getText());
								// Items are labelled with the project and the package id. Only the
								// other project's items are checked.
								item.setChecked(item.getText().startsWith("other/"));
							}
							okPressed();
							return getReturnCode();
						}
					};
				}
			}.widgetSelected(null);
			assertTrue(listed.contains("other/extra_1.0-r0"));
			assertFalse(listed.contains("example/hello_1.0-r0"));
			// The platform now has three packages: hello, libgreet and the imported extra.
			assertEquals(3, tree.getItemCount());
			assertNotNull(item("extra_1.0-r0"));
			assertEquals(3, PlatformDefinitionParser.parse(project).getListPackages().size());
			// The imported manifest, parsed from this project, keeps extra's build-time dependency
			// on libgreet.
			assertEquals(extra.getDependencies(), PackageDefinitionParser.parsePackage(project, extra.getId()).getDependencies());
		});
		other.delete(true, true, null);
	}

	@Test
	public void targetPageIsSavedWithTheEditor() throws Throwable {
		inEditor(() -> {
			editor.setActivePage(ArchSettingsEditorPage.PAGE_ID);
			// The first text field of the arch page is the arch name. Editing it marks the editor
			// dirty, and saving writes it into the target configuration.
			find(editor.findPage(ArchSettingsEditorPage.PAGE_ID).getManagedForm().getForm(), Text.class).get(0).setText("arm64");
			assertTrue(editor.isDirty());
			editor.doSave(null);
			assertFalse(editor.isDirty());
			assertEquals("arm64", PlatformDefinitionParser.parse(project)
					.getConfiguration(ArchSettingsEditorPage.TARGET_CONFIGURATION_ID).getSettingStore().getValue("arch_name"));
		});
	}

	@Test
	public void deletePackageWithDependants() throws Throwable {
		inEditor(() -> {
			tree.setSelection(item("libgreet_1.0-r0"));
			new PackageRemoveSelectionListener(platform, tree) {
				@Override
				protected boolean confirmDeletePackageMessageDialog(Shell shell, PlatformProject platform, IPlatformPackage pkg) {
					return true;
				}
			}.widgetSelected(null);
			// The deletion also removes hello's dependency in the tree, in the model and in the
			// saved manifest, and it deletes libgreet's folder.
			assertEquals(1, tree.getItemCount());
			assertEquals(0, item("hello_1.0-r0").getItemCount());
			assertTrue(((IPlatformPackage) item("hello_1.0-r0").getData()).getDependencies().isEmpty());
			assertEquals(List.of("hello_1.0-r0"), new ArrayList<String>(PlatformDefinitionParser.parse(project).getListPackages()));
			assertTrue(PlatformManager.getListPackages(project).get(0).getDependencies().isEmpty());
			assertFalse(file("packages/libgreet_1.0-r0").exists());
		});
	}

	@Test
	public void delKeyDeletesADependency() throws Throwable {
		inEditor(() -> {
			// Item 0 under hello is its dependency on libgreet, which DEL removes.
			tree.setSelection(item("hello_1.0-r0").getItem(0));
			new KeyListener(platform, tree) {
				@Override
				protected boolean confirmDeleteDependencyMessageDialog(Shell shell, PlatformProject platform,
						IPlatformPackage pkg, IPlatformPackage depPkg) {
					return true;
				}
			}.keyPressed(new KeyEvent(key(SWT.DEL)));
			// Only the dependency goes; libgreet itself stays listed.
			assertEquals(0, item("hello_1.0-r0").getItemCount());
			assertNotNull(item("libgreet_1.0-r0"));
			for (IPlatformPackage pkg : PlatformManager.getListPackages(project))
				assertTrue(pkg.getDependencies().isEmpty());
		});
	}

	@Test
	public void buildsRunThroughTheMenuAndTheTreeFollows() throws Throwable {
		inEditor(() -> {
			tree.setSelection(item("hello_1.0-r0"));
			IPlatformPackage hello = (IPlatformPackage) tree.getSelection()[0].getData();
			assertTrue(run(new BuildSelectionListener(platform, tree)).getResult().isOK());
			assertTrue(file("sysroots/target/usr/bin/hello").exists());
			assertSame(PlatformUIManager.packageGreenIcon, item("hello_1.0-r0").getImage());
			assertSame(PlatformUIManager.packageGreenIcon, item("hello_1.0-r0").getItem(0).getImage());

			ITask fetch = hello.getBuildStepsGraph().getTaskFromClass(FetchShellTask.class);
			ITask compile = hello.getBuildStepsGraph().getTaskFromClass(CompileTask.class);
			ITask populate = hello.getBuildStepsGraph().getTaskFromClass(PopulateSysrootTask.class);
			// Running PopulateSysroot again without the flag reports it as already done.
			run(new ExecuteTaskSelectionListener(platform, tree, populate));
			assertEquals(ITask.STATUS_ALREADY_DONE, populate.getStatus());
			// With the flag, Compile runs again while PopulateSysroot keeps its already-done
			// status.
			run(new ExecuteTaskSelectionListener(platform, tree, compile, true));
			assertEquals(ITask.STATUS_OK, compile.getStatus());
			assertEquals(ITask.STATUS_ALREADY_DONE, populate.getStatus());
			// ForceThenRebuild on Compile makes PopulateSysroot run again but leaves Fetch already
			// done. A full Rebuild of the package then runs Fetch too.
			run(new ForceThenRebuildTaskSelectionListener(platform, tree, compile, true));
			assertEquals(ITask.STATUS_OK, populate.getStatus());
			assertEquals(ITask.STATUS_ALREADY_DONE, fetch.getStatus());
			assertTrue(run(new RebuildSelectionListener(platform, tree)).getResult().isOK());
			assertEquals(ITask.STATUS_OK, fetch.getStatus());

			tree.setSelection(item("libgreet_1.0-r0"));
			assertTrue(run(new CleanSelectionListener(platform, tree)).getResult().isOK());
			// Cleaning libgreet removes its header from the target sysroot.
			assertFalse(file("sysroots/target/usr/include/greet.h").exists());
		});
	}

	/** The edit task dialog's script fields, which need a workbench page: Edit, then Browse and OK. */
	@Test
	public void taskScriptIsEditedAndBrowsedIntoTheLocalScripts() throws Throwable {
		// The chosen script only creates the browsed file. That file existing after Configure runs
		// proves the task now uses the browsed script.
		File chosen = file("mine.sh");
		Files.write(chosen.toPath(), ("touch " + file("browsed").getPath() + "\n").getBytes());
		inEditor(() -> {
			IPlatformPackage hello = PlatformManager.getDefault().getPackageFromId("hello_1.0-r0");
			ITask configure = hello.getBuildStepsGraph().getTaskFromClass(ConfigureTask.class);
			EditTaskDialog dialog = new EditTaskDialog(tree.getShell(), hello, platform, hello.getBuildStepsGraph(), configure) {
				@Override
				public String openFileDialog(Shell shell, String name, String prevFilePath) {
					return chosen.getPath();
				}
			};
			// A non-blocking open leaves the test free to press the dialog's buttons.
			dialog.setBlockOnOpen(false);
			dialog.open();
			// Edit opens the task's configure.sh, under the package's buildsteps/scripts folder,
			// in the workbench.
			press(dialog.getShell(), "Edit");
			assertEquals(project.getFile("packages/hello_1.0-r0/buildsteps/scripts/configure.sh"), ((FileEditorInput) PlatformUI
					.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput()).getFile());
			press(dialog.getShell(), "Browse");
			press(dialog.getShell(), "OK");
			assertTrue(run(new ExecuteTaskSelectionListener(platform, tree, configure, true)).getResult().isOK());
			assertTrue(file("browsed").exists());
		});
	}

	@Test
	public void f5RefreshesTheProjectsAndTheTree() throws Throwable {
		inEditor(() -> {
			tree.setSelection(item("hello_1.0-r0"));
			// The package project is created and a file is written straight to disk, both without
			// a refresh.
			project.getWorkspace().getRoot().getProject("hello_1.0-r0").create(null);
			assertTrue(file("NEWS").createNewFile());
			// F5 makes the workspace see NEWS. Hello, whose project now exists, turns green.
			tree.notifyListeners(SWT.KeyDown, key(SWT.F5));
			assertTrue(project.getFile("NEWS").exists());
			assertSame(PlatformUIManager.packageGreenIcon, item("hello_1.0-r0").getImage());
		});
	}

	/** Runs the listener, joins the Job it scheduled and lets the tree follow. */
	private Job run(SelectionListener listener) throws Exception {
		// A copy-on-write list is used because scheduled callbacks can come from other threads
		// while the UI thread is reading.
		List<Job> jobs = new CopyOnWriteArrayList<Job>();
		JobChangeAdapter scheduled = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				// Only jobs whose names begin with Build, Rebuild, Clean or Execute and a space
				// are kept.
				if (event.getJob().getName().matches("(Build|Rebuild|Clean|Execute) .*"))
					jobs.add(event.getJob());
			}
		};
		Job.getJobManager().addJobChangeListener(scheduled);
		listener.widgetSelected(null);
		// Each join waits at most 50 ms, and events are dispatched in between, so that work the
		// job posts to the UI thread can run. The first job that matched is the one awaited.
		while (jobs.isEmpty() || !jobs.get(0).join(50, null))
			tree.getDisplay().readAndDispatch();
		Job.getJobManager().removeJobChangeListener(scheduled);
		while (tree.getDisplay().readAndDispatch());
		return jobs.get(0);
	}

	private static void press(Shell shell, String label) {
		// Presses the first button with that label in depth-first order. If no button has the
		// label, nothing is pressed.
		for (Button button : find(shell, Button.class))
			if (button.getText().equals(label)) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
	}

	private Event key(int keyCode) {
		Event event = new Event();
		// The event targets the tree. It is used both to build a KeyEvent and to be sent with
		// notifyListeners.
		event.widget = tree;
		event.keyCode = keyCode;
		return event;
	}

	private TreeItem item(String pkgId) {
		// Only top-level items are searched, so a dependency child is never returned. The method
		// gives null when no package has the id.
		for (TreeItem item : tree.getItems())
			if (((IPlatformPackage) item.getData()).getId().equals(pkgId))
				return item;
		return null;
	}

	private File file(String path) {
		// Paths are resolved against the example project's folder on disk.
		return new File(project.getLocation().toFile(), path);
	}

	/**
	 * Depth-first, the control itself first, with matching composites searched as well.
	 */
	private static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(find(child, type));
		return found;
	}
}
