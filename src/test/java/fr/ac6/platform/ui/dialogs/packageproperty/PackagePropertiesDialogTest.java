/*
 * Drives the package properties dialog end to end on the imported example platform. A double-click
 * on a one-item tree opens the dialog through its mouse listener, and nested answers queued with
 * asyncExec fill in the edit task dialog and its task selection and variable dialogs, each closed
 * with OK. Once the dialogs return, the test checks hello's build steps graph in memory and then
 * the graph read back from the saved package metadata. The helpers find widgets by recursive
 * search and press buttons by label and by index among the buttons sharing that label.
 */
package fr.ac6.platform.ui.dialogs.packageproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.buildsteps.tasks.IConfigureTask;
import fr.ac6.platform.core.buildsteps.tasks.IFetchTask;
import fr.ac6.platform.core.buildsteps.tasks.IPackageTask;
import fr.ac6.platform.core.buildsteps.tasks.IShellTask;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.test.EclipseRuntime;
import fr.ac6.platform.ui.dialogs.packageproperty.pages.buildsteps.EditTaskDialog;
import fr.ac6.platform.ui.dialogs.packageproperty.pages.buildsteps.SelectTaskDialog;
import fr.ac6.platform.ui.dialogs.packageproperty.pages.envvars.EditVarDialog;
import fr.ac6.platform.ui.dialogs.packageproperty.pages.envvars.NewVarDialog;
import fr.ac6.platform.ui.editors.pages.listeners.PackagePropertyMouseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The package properties dialog and its task dialogs. Each dialog blocks in open(): its answer is queued on the display just before the press
 * that opens it, runs in the dialog's own event loop and ends with the dialog's OK button.
 */
public class PackagePropertiesDialogTest {

	@BeforeClass
	public static void startRuntime() throws Exception {
		EclipseRuntime.start();
	}

	@Test
	public void taskEditedInThePropertiesIsAppliedAndSaved() throws Exception {
		IProject project = EclipseRuntime.importProject(new File("example"), "example");
		PlatformProject platform = PlatformManager.getDefault().getPlatform(project);
		IPlatformPackage hello = PlatformManager.getDefault().getPackageFromId("hello_1.0-r0");
		IPlatformPackage libgreet = PlatformManager.getDefault().getPackageFromId("libgreet_1.0-r0");
		BuildStepsGraph graph = hello.getBuildStepsGraph();
		ITask configure = graph.getTaskFromClass(IConfigureTask.class);
		// A user setting is added here so that the dialog can delete it; the key set checked after
		// saving must no longer contain OLD.
		configure.getSettingStore().addNewSetting("OLD", "OLD", "x", "user");
		// the task's dynamic settings need the package's project, as the Import task leaves it
		IProject helloProject = hello.getIProject();
		if (!helloProject.exists()) {
			helloProject.create(null);
		}
		// This package project is deleted again in the finally block, whether or not the dialog
		// run succeeds.
		helloProject.open(null);

		Shell shell = new Shell();
		Tree tree = new Tree(shell, SWT.NONE);
		TreeItem item = new TreeItem(tree, SWT.NONE);
		item.setData(hello);
		// The mouse listener reads the tree's selection when the double-click arrives, so the item
		// must be selected first.
		tree.setSelection(item);
		tree.addMouseListener(new PackagePropertyMouseListener(platform, tree));

		// This is queued before the double-click that opens the dialog, and it runs inside that
		// dialog's event loop. Each nested answer is likewise queued just before the press that
		// opens its dialog.
		answer(PackagePropertiesDialog.class, properties -> {
			select(find(properties, List.class).get(0), "Configure");
			answer(EditTaskDialog.class, edit -> {
				ArrayList<Text> texts = texts(edit);
				texts.get(0).setText("Configure it");
				texts.get(1).setText("Runs configure");
				texts.get(2).setText("my.sh");
				button(edit, "Always run (even if done before)", 0).setSelection(true);
				// setSelection alone fires no Selection event, so the press notifies the
				// checkbox's listeners as a click would. The saved always_run value is then
				// expected to be "true".
				press(edit, "Always run (even if done before)", 0);
				button(edit, "Under fakeroot", 0).setSelection(true);
				// needs Fetch instead of Import, needed by Package instead of Compile
				ArrayList<List> lists = find(edit, List.class);
				// Indexes pick among same-labelled buttons in the depth-first order that find
				// returns. Remove and Add at index 0 act on the first list (needed tasks), and at
				// index 1 on the second (needed by).
				select(lists.get(0), "Import");
				press(edit, "Remove", 0);
				answer(SelectTaskDialog.class, s -> select(find(s, List.class).get(0), "Fetch"));
				press(edit, "Add", 0);
				select(lists.get(1), "Compile");
				press(edit, "Remove", 1);
				answer(SelectTaskDialog.class, s -> select(find(s, List.class).get(0), "Package"));
				press(edit, "Add", 1);
				// the task of libgreet it needs
				find(edit, Table.class).get(0).setSelection(0);
				answer(SelectTaskDialog.class, s -> select(find(s, List.class).get(0), "Fetch"));
				press(edit, "Edit", 1);
				// variables: add, edit, delete
				Table vars = find(edit, Table.class).get(1);
				answer(NewVarDialog.class, v -> {
					texts(v).get(0).setText("MYVAR");
					texts(v).get(1).setText("1");
				});
				// The third Add button belongs to the variables table, and its dialog creates
				// MYVAR with the value 1. The Edit that follows changes it to 2.
				press(edit, "Add", 2);
				selectRow(vars, "MYVAR");
				answer(EditVarDialog.class, v -> texts(v).get(1).setText("2"));
				press(edit, "Edit", 2);
				selectRow(vars, "OLD");
				// The empty answer lets the finally block in answer press OK, which confirms the
				// deletion of OLD.
				answer(MessageDialog.class, m -> {});
				press(edit, "Delete", 0);
			});
			press(properties, "Edit", 0);
		});
		try {
			// This call returns only after the properties dialog closes, because its open()
			// blocks. All the queued answers run during this call.
			tree.notifyListeners(SWT.MouseDoubleClick, new Event());
		} finally {
			shell.dispose();
			helloProject.delete(true, null);
		}

		ITask fetch = graph.getTaskFromClass(IFetchTask.class);
		ITask libFetch = libgreet.getBuildStepsGraph().getTaskFromClass(IFetchTask.class);
		// Configure now needs hello's Fetch (in place of Import) and libgreet's Fetch, which came
		// from the dependency edit.
		assertEquals(new TreeSet<ITask>(Arrays.asList(fetch, libFetch)), graph.getChildrenOf(configure));
		// Compile was removed and Package was added, so Package is the only task that needs
		// Configure.
		assertEquals(new TreeSet<ITask>(Arrays.asList(graph.getTaskFromClass(IPackageTask.class))), graph.getParentsOf(configure));

		// read back from the saved package, its graph not joined to libgreet's
		BuildStepsGraph saved = PlatformManager.getListPackages(new File[] { PlatformManager.getMetadataFolder(platform, hello) })
				.get(0).getBuildStepsGraph();
		IShellTask task = (IShellTask) saved.getTask(configure.getId());
		assertEquals("Configure it", task.getName());
		assertEquals("Runs configure", task.getDescription());
		assertEquals("my.sh", task.getScriptName());
		assertTrue(task.isFakeroot());
		// The exact key set proves that OLD was deleted, and that only always_run and MYVAR are
		// user settings.
		assertEquals(Set.of("always_run", "MYVAR"), task.getSettingStore().getMapUserSettings().keySet());
		assertEquals("true", task.getSettingStore().getValue("always_run"));
		assertEquals("2", task.getSettingStore().getValue("MYVAR"));
		// Only hello's own Fetch is a child here, because the reread graph holds libgreet's task
		// only as the id checked next.
		assertEquals(new TreeSet<ITask>(Arrays.asList(fetch)), saved.getChildrenOf(task));
		assertEquals(Set.of(libFetch.getId()), saved.getDependencyTaskIdFrom(task));
		assertEquals(graph.getParentsOf(configure), saved.getParentsOf(task));
	}

	/**
	 * The runnable runs once, at the next turn of whichever event loop is running. It answers
	 * every shell whose data is an instance of dialogClass, because JFace windows store themselves
	 * as their shell's data. If no such shell is open by then, nothing is done.
	 */
	private static void answer(Class<?> dialogClass, Consumer<Shell> answer) {
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (dialogClass.isInstance(shell.getData())) {
					try {
						answer.accept(shell);
					} finally {
						// OK is pressed unless the answer already closed the dialog.
						if (!shell.isDisposed()) {
							press(shell, "OK", 0);
						}
					}
				}
			}
		});
	}

	/**
	 * Returns the control itself if it matches, then its descendants depth-first in child order.
	 * This order is what the index-based lookups rely on.
	 */
	private static <T extends Control> ArrayList<T> find(Control control, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private static ArrayList<Text> texts(Shell shell) {
		ArrayList<Text> texts = find(shell, Text.class);
		// Read-only fields are dropped, so text indexes count editable fields only.
		texts.removeIf(text -> !text.getEditable());
		return texts;
	}

	private static Button button(Shell shell, String label, int index) {
		ArrayList<Button> buttons = find(shell, Button.class);
		buttons.removeIf(button -> !label.equals(button.getText()));
		// Throws IndexOutOfBoundsException when fewer buttons carry the label.
		return buttons.get(index);
	}

	private static void press(Shell shell, String label, int index) {
		button(shell, label, index).notifyListeners(SWT.Selection, new Event());
	}

	private static void select(List list, String name) {
		// A name missing from the list gives index -1, which SWT's select ignores as out of range.
		list.select(list.indexOf(name));
	}

	/**
	 * Compares column 0. If several rows match, the last one ends up selected; if none matches,
	 * the selection is left as it was.
	 */
	private static void selectRow(Table table, String name) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText(0).equals(name)) {
				table.setSelection(i);
			}
		}
	}
}
