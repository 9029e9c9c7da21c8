/*
 * Builds the target arch settings page in a plain Shell, on the target configuration of a freshly
 * imported example platform, and collects its text fields and combos in widget order. The tests
 * check initialize, how the prefix is derived from the arch and the CPU, the compiler combos, and
 * performOk followed by a save that is read back. A further test drives the target selection
 * dialog from inside its own event loop. All lookups rely on the index order documented on the
 * texts and combos fields.
 */
package fr.ac6.platform.ui.editors.pages.arch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fr.ac6.platform.core.PlatformCore;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.settings.SettingStore;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.test.EclipseRuntime;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The target arch settings page on the example platform, in a Shell.
 */
public class ArchSettingPageTest {

	/**
	 * The same configuration id is used to initialise the page and to read back the saved store.
	 */
	private static final String TARGET = "fr.ac6.platform.arch.target.settings";

	private IProject project;
	private PlatformProject platform;
	private PlatformManager manager = PlatformManager.getDefault();
	private Shell shell;
	private ArchSettingPage page;
	/** arch, machine, CPU, prefix, arch options, gcc, g++, ld, as */
	private ArrayList<Text> texts = new ArrayList<Text>();
	/** kernel compiler, packages compiler */
	private ArrayList<Combo> combos = new ArrayList<Combo>();

	@BeforeClass
	public static void startRuntime() throws Exception {
		EclipseRuntime.start();
	}

	@Before
	public void openPage() throws Exception {
		project = EclipseRuntime.importProject(new File("example"), "example");
		platform = manager.getPlatform(project);
		shell = new Shell(Display.getDefault());
		page = new ArchSettingPage();
		page.init(null, platform.getConfiguration(TARGET));
		page.createSettingArea(shell);
		// find adds matches depth-first, so the list indexes follow the page's layout order.
		find(shell, Text.class, texts);
		find(shell, Combo.class, combos);
	}

	@After
	public void closePage() {
		shell.dispose();
	}

	@Test
	public void initializeShowsTheSettingsAndEditsDeriveThePrefix() {
		page.initialize();
		assertEquals("arm", texts.get(0).getText());
		assertEquals("BeagleBone Black", texts.get(1).getText());
		assertEquals("cortex-a8", texts.get(2).getText());
		assertEquals("arm-cortex_a8-linux-gnueabi", texts.get(3).getText());

		// Each edit recomputes the prefix from the arch and the CPU, with the CPU's dash turned
		// into an underscore: armeb with cortex-a8 gives armeb-cortex_a8-linux-gnueabi.
		texts.get(0).setText("armeb");
		assertEquals("armeb-cortex_a8-linux-gnueabi", texts.get(3).getText());
		texts.get(2).setText("cortex-a9");
		assertEquals("armeb-cortex_a9-linux-gnueabi", texts.get(3).getText());
		// a CPU without a dash keeps the prefix
		texts.get(2).setText("xscale");
		assertEquals("armeb-cortex_a9-linux-gnueabi", texts.get(3).getText());
	}

	@Test
	public void compilersAreListedAndPerformOkSavesIntoTheManifest() {
		// Packages of the compiler and toolset types fill the two combos by name once initialize
		// runs.
		IPlatformPackage gcc = newPackage("fr.ac6.platform.compiler", "gcc");
		IPlatformPackage toolset = newPackage("fr.ac6.platform.toolset", "toolset");
		page.initialize();
		assertArrayEquals(new String[] { "gcc" }, combos.get(0).getItems());
		assertArrayEquals(new String[] { "toolset" }, combos.get(1).getItems());

		combos.get(0).select(0);
		combos.get(1).select(0);
		texts.get(2).setText("cortex-a9");
		texts.get(5).setText("-O2");
		page.performOk();
		// performOk writes into the configuration, and saveOnlyPlatform writes the manifest that
		// is read back from the project just below.
		manager.saveOnlyPlatform(platform);

		SettingStore store = manager.getPlatform(project).getConfiguration(TARGET).getSettingStore();
		// The CPU text is stored as arch_triplet, and the prefix is recomputed from arm and
		// cortex-a9.
		assertEquals("cortex-a9", store.getValue("arch_triplet"));
		assertEquals("arm-cortex_a9-linux-gnueabi", store.getValue("arch_compiler_prefix"));
		assertEquals("-O2", store.getValue("gcc_options"));
		// The ld field was left empty, so its option is saved as an empty string.
		assertEquals("", store.getValue("ld_options"));
		assertEquals(gcc.getId(), store.getValue("kernel_compiler_package"));
		assertEquals(toolset.getId(), store.getValue("package_compiler_package"));
	}

	@Test
	public void targetSelectionFillsTheMachineTheCpuAndItsOptions() {
		page.initialize();
		final Display display = shell.getDisplay();
		// The dialog blocks in its own event loop: it is driven from there
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				Shell dialogShell = display.getActiveShell();
				try {
					ArrayList<List> lists = new ArrayList<List>();
					find(dialogShell, List.class, lists);
					lists.get(0).select(lists.get(0).indexOf("STM32MP157C-DK2"));
					// The board list's Selection listeners are notified so that the second list
					// follows the board before its first entry is picked.
					lists.get(0).notifyListeners(SWT.Selection, null);
					lists.get(1).select(0);
					ArrayList<Button> buttons = new ArrayList<Button>();
					find(dialogShell, Button.class, buttons);
					for (Button button : buttons) {
						if (button.getText().equals("OK")) {
							button.notifyListeners(SWT.Selection, null);
						}
					}
				} finally {
					// If OK left the dialog open, it is closed through the Window stored as its
					// shell data, so that the blocking press below can return.
					if (!dialogShell.isDisposed()) {
						((Window) dialogShell.getData()).close();
					}
				}
			}
		});
		ArrayList<Button> buttons = new ArrayList<Button>();
		find(shell, Button.class, buttons);
		// The page's first button opens the target dialog and returns only after that dialog
		// closes.
		buttons.get(0).notifyListeners(SWT.Selection, null);

		assertEquals("STM32MP157C-DK2", texts.get(1).getText());
		assertEquals("cortex-a7", texts.get(2).getText());
		assertEquals("arm-cortex_a7-linux-gnueabi", texts.get(3).getText());
		assertEquals("-mcpu=cortex-a7 -mfpu=neon-vfpv4 -mfloat-abi=hard", texts.get(4).getText());
	}

	private IPlatformPackage newPackage(String typeId, String name) {
		IPlatformPackage pkg = PlatformCore.getDefault().getPlatformPackageType(typeId).getFactory()
				.createPlatformPackage(name, "1.0", "r0");
		// The package is added to the platform in memory only.
		manager.addPackage(platform, pkg);
		return pkg;
	}

	private static <T> void find(Control control, Class<T> type, ArrayList<T> found) {
		// A matching control is added without its children being searched, and other composites
		// are searched depth-first.
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				find(child, type, found);
			}
		}
	}
}
