/*
 * An SWT settings page that edits a target's machine, architecture name, CPU triplet, compiler
 * prefix, free-form tool options and two compiler package choices. createSettingArea builds the
 * widgets, and initialize must run after it because it fills the combos, copies values from
 * getMapSettings into the widgets and then attaches a SavingListener to each one. performOk writes
 * the widget contents back through getSetting and then defers to the superclass. The machine and
 * CPU come from a TargetSelectionDialog, and modify listeners derive the read-only compiler prefix
 * from the architecture name and the triplet.
 */
package fr.ac6.platform.ui.editors.pages.arch;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.definitions.target.Cpu;
import fr.ac6.platform.definitions.target.Machine;
import fr.ac6.platform.ui.dialogs.TargetSelectionDialog;
import fr.ac6.platform.ui.pages.AbstractSettingPage;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ArchSettingPage extends AbstractSettingPage {

	private static final String LABEL_MACHINE = "Machine ($machine):";  //$NON-NLS-1$

	private static final String LABEL_ARCH = "Architecture ($arch_name):";   //$NON-NLS-1$

	private static final String LABEL_ARCH_TRIPLET = "CPU Architecture ($arch_triplet):"; //$NON-NLS-1$

	private static final String LABEL_ARCH_COMPILER_PREFIX = "Arch compiler prefix ($arch_compiler_prefix):";  //$NON-NLS-1$

	private static final String LABEL_ARCH_OPTS = "Architecture options ($arch_options):";  //$NON-NLS-1$

	private static final String LABEL_GCC_OPTS = "Compiler C additional options ($gcc_options):";  //$NON-NLS-1$

	private static final String LABEL_GPP_OPTS = "Compiler C++ additional options ($gPP_options):";  //$NON-NLS-1$

	private static final String LABEL_LD_OPTS = "Linker additional options ($ld_options):";  //$NON-NLS-1$

	private static final String LABEL_AS_OPTS = "Assembler additional options ($as_options):";  //$NON-NLS-1$

	private static final String LABEL_SELECT_BUTTON = "Select";  //$NON-NLS-1$

	private static final String LABEL_KERNEL_COMPILER = "Kernel/Modules GCC compiler:";

	private static final String LABEL_PACKAGES_COMPILER = "Packages compiler toolset:";

	/**
	 * Read-only, so it changes only through the Select button's dialog or through initialize.
	 */
	private Text machineText;

	private Button machineBtn;

	private Text archNameText;

	private Text archTripletText;

	/**
	 * Read-only and filled by the two prefix listeners or from the stored setting, never typed by
	 * the user.
	 */
	private Text compilerPrefixText;

	private Text archOptsText;

	private Text gccOptsText;

	private Text gppOptsText;

	private Text ldOptsText;

	private Text asOptsText;

	/**
	 * Each item is a package name, and setData maps that name to its IPlatformPackage so performOk
	 * can turn the shown text back into a package id.
	 */
	private Combo kernelCompilerCombo;

	private Combo pkgCompilerCombo;

	private Composite pageComposite;

	@Override
	public void createSettingArea(Composite parent) {

		// The page is a two-column grid: the architecture area and the options box share the first
		// row, and the compiler-options area spans both columns below them.
		pageComposite = new Composite(parent, SWT.NONE);
		pageComposite.setBackground(parent.getBackground());
		// Layout
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 2;
		compositeLayout.marginHeight = 0;
		compositeLayout.marginWidth = 0;
		pageComposite.setLayout(compositeLayout);
		pageComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				false));

		createArchArea(pageComposite);
		createArchOptsArea(pageComposite);
		createCompilerOptsArea(pageComposite);

		pageComposite.pack();
	}

	private void createArchArea(Composite parent) {
		// Architecture
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setBackground(parent.getBackground());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		// Three columns so the machine row fits label, text and button, while the other rows give
		// their field a span of two.
		composite.setLayout(new GridLayout(3, false));

		Label label = new Label(composite, SWT.NONE);
		label.setText(LABEL_ARCH);
		label.setBackground(parent.getBackground());

		archNameText = new Text(composite, SWT.BORDER);
		archNameText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 2,
				1));

		// This listener reads archTripletText and compilerPrefixText, which are created further down.
		// No text may be set on archNameText before both exist.
		archNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Derives the prefix as name-triplet-linux-gnueabi with dashes in the triplet
				// turned into underscores, so name "arm" and triplet "cortex-a9" give
				// "arm-cortex_a9-linux-gnueabi".
				String cpuArch = archTripletText.getText();
				// A triplet without a dash leaves the prefix as it was, so an empty triplet never
				// overwrites a stored prefix.
				if (cpuArch.contains("-")) {
					cpuArch = cpuArch.replaceAll("-", "_");
					compilerPrefixText.setText(archNameText.getText() + "-" + cpuArch
							+ "-linux-gnueabi");
				}
			}
		});

		// Machine
		label = new Label(composite, SWT.NONE);
		label.setText(LABEL_MACHINE);
		label.setBackground(parent.getBackground());

		machineText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		machineText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		machineBtn = new Button(composite, SWT.PUSH);
		machineBtn.setText(LABEL_SELECT_BUTTON);

		machineBtn.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				TargetSelectionDialog dialog = new TargetSelectionDialog(
						pageComposite.getShell());

				// Open Dialog
				dialog.open();
				// Machine selection
				Machine mach = dialog.getSelectedMach();
				if (mach != null) {
					machineText.setText(mach.getName());
				}
				// CPU selection
				Cpu cpu = dialog.getSelectedCpu();
				if (cpu != null) {
					// Setting the triplet fires its modify listener, which recomputes the compiler
					// prefix from the new CPU name.
					archTripletText.setText(cpu.getName());
					// Keeps the chosen Cpu object on the widget alongside its name.
					archTripletText.setData(cpu);
					// Replaces any options the user typed with the selected CPU's defaults.
					archOptsText.setText(cpu.getOptsString());
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing
			}

		});

		// Arch triplet
		label = new Label(composite, SWT.NONE);
		label.setText(LABEL_ARCH_TRIPLET);
		label.setBackground(parent.getBackground());

		archTripletText = new Text(composite, SWT.BORDER);
		archTripletText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true,
				2, 1));

		// Same derivation as the architecture-name listener, so editing either field refreshes the
		// prefix.
		archTripletText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String cpuArch = archTripletText.getText();
				if (cpuArch.contains("-")) {
					cpuArch = cpuArch.replaceAll("-", "_");
					compilerPrefixText.setText(archNameText.getText() + "-" + cpuArch
							+ "-linux-gnueabi");
				}
			}
		});

		// Compiler Triplet
		label = new Label(composite, SWT.NONE);
		label.setText(LABEL_ARCH_COMPILER_PREFIX);
		label.setBackground(parent.getBackground());
		compilerPrefixText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		compilerPrefixText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				true, 2, 1));
		// The gray background marks the field as computed rather than editable.
		compilerPrefixText
				.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_GRAY));

		// Kernel Compiler
		label = new Label(composite, SWT.NONE);
		label.setText(LABEL_KERNEL_COMPILER);
		label.setBackground(parent.getBackground());

		kernelCompilerCombo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		kernelCompilerCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				true, 2, 1));
		kernelCompilerCombo.setBackground(parent.getBackground());

		// Packages compiler toolset
		label = new Label(composite, SWT.NONE);
		label.setText(LABEL_PACKAGES_COMPILER);
		label.setBackground(parent.getBackground());
		pkgCompilerCombo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		pkgCompilerCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				true, 2, 1));
		pkgCompilerCombo.setBackground(parent.getBackground());

	}

	private void createArchOptsArea(Composite parent) {
		// Arch options
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		composite.setBackground(parent.getBackground());
		composite.setLayout(new GridLayout());

		Label label = new Label(composite, SWT.NONE);
		label.setText(LABEL_ARCH_OPTS);
		label.setBackground(parent.getBackground());

		archOptsText = new Text(composite, SWT.MULTI | SWT.BORDER
				| SWT.WRAP | SWT.V_SCROLL | SWT.SHADOW_ETCHED_IN);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		// Size hints give the wrapping multi-line box a visible area before the page has any
		// content to measure.
		gridData.heightHint = 70;
		gridData.widthHint = 300;

		archOptsText.setLayoutData(gridData);
	}

	private void createCompilerOptsArea(Composite parent) {
		// Compiler options
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setBackground(parent.getBackground());
		// Spans both columns of the page grid so it sits below the architecture and options areas.
		composite
				.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1));
		composite.setLayout(new GridLayout(2, false));

		// GCC options
		Label label = new Label(composite, SWT.NONE);
		label.setText(LABEL_GCC_OPTS);
		label.setBackground(parent.getBackground());

		gccOptsText = new Text(composite, SWT.BORDER);
		gccOptsText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		// GPP options
		label = new Label(composite, SWT.NONE);
		label.setText(LABEL_GPP_OPTS);
		label.setBackground(parent.getBackground());

		gppOptsText = new Text(composite, SWT.BORDER);
		gppOptsText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		// LD options
		label = new Label(composite, SWT.NONE);
		label.setText(LABEL_LD_OPTS);
		label.setBackground(parent.getBackground());

		ldOptsText = new Text(composite, SWT.BORDER);
		ldOptsText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		// AS options
		label = new Label(composite, SWT.NONE);
		label.setText(LABEL_AS_OPTS);
		label.setBackground(parent.getBackground());

		asOptsText = new Text(composite, SWT.BORDER);
		asOptsText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

	}

	@Override
	public void initialize() {
		// The superclass call comes first because getMapSettings and getSetting below rely on
		// state it sets up.
		super.initialize();
		// Initialize compilers tools
		for (IPlatformPackage pkg : getListCompilerPackage()) {
			// A package name seen twice adds two items, but setData keeps only the last package
			// for that name.
			kernelCompilerCombo.add(pkg.getName());
			kernelCompilerCombo.setData(pkg.getName(), pkg);
		}
		for (IPlatformPackage pkg : getListToolsetPackage()) {
			pkgCompilerCombo.add(pkg.getName());
			pkgCompilerCombo.setData(pkg.getName(), pkg);
		}

		// retrieve setting data from model
		ISetting machineSetting = getMapSettings().get(
				"machine");
		ISetting archSetting = getMapSettings().get(
				"arch_name");
		ISetting archTripletSetting = getMapSettings().get(
				"arch_triplet");
		ISetting archCompilerSetting = getMapSettings().get(
				"arch_compiler_prefix");
		ISetting archOptsSetting = getMapSettings().get(
				"arch_options");
		ISetting gccOptsSetting = getMapSettings().get(
				"gcc_options");
		ISetting gppOptsSetting = getMapSettings().get(
				"gPP_options");
		ISetting ldOptsSetting = getMapSettings().get(
				"ld_options");
		ISetting asOptsSetting = getMapSettings()
				.get("as_options");
		ISetting kernelCompilerSetting = getMapSettings().get(
				"kernel_compiler_package");
		ISetting packageCompilerSetting = getMapSettings().get(
				"package_compiler_package");

		// Put values
		if (machineSetting != null) {
			machineText.setText(machineSetting.getValue());
		}
		if (archSetting != null) {
			// Both prefix listeners are already attached here, and the triplet is still empty at
			// this point, so this call does not change the prefix.
			archNameText.setText(archSetting.getValue());
		}
		if (archTripletSetting != null) {
			// This can fire the prefix derivation, but the stored prefix is applied just after and
			// wins.
			archTripletText.setText(archTripletSetting.getValue());
		}
		if (archCompilerSetting != null) {
			// Must follow the name and triplet so that a saved prefix is not replaced by a derived
			// one.
			compilerPrefixText.setText(archCompilerSetting.getValue());
		}
		if (archOptsSetting != null) {
			archOptsText.setText(archOptsSetting.getValue());
		}
		if (gccOptsSetting != null) {
			gccOptsText.setText(gccOptsSetting.getValue());
		}
		if (gppOptsSetting != null) {
			gppOptsText.setText(gppOptsSetting.getValue());
		}
		if (ldOptsSetting != null) {
			ldOptsText.setText(ldOptsSetting.getValue());
		}
		if (asOptsSetting != null) {
			asOptsText.setText(asOptsSetting.getValue());
		}
		if (kernelCompilerSetting != null) {
			// The setting holds a package id, not a name, so it is resolved through
			// PlatformManager before the combo can show it.
			String pkgId = kernelCompilerSetting.getValue();
			IPlatformPackage pkg = PlatformManager.getDefault()
					.getPackageFromId(pkgId);
			// An id that no longer resolves to a package leaves the combo without a selection.
			if (pkg != null) {
				kernelCompilerCombo.setText(pkg.getName());
			}
		}
		if (packageCompilerSetting != null) {
			String pkgId = packageCompilerSetting.getValue();
			IPlatformPackage pkg = PlatformManager.getDefault()
					.getPackageFromId(pkgId);
			if (pkg != null) {
				pkgCompilerCombo.setText(pkg.getName());
			}
		}

		// add listener to detect modification
		archNameText.addModifyListener(new SavingListener());
		machineText.addModifyListener(new SavingListener());
		archTripletText.addModifyListener(new SavingListener());
		compilerPrefixText.addModifyListener(new SavingListener());
		kernelCompilerCombo.addModifyListener(new SavingListener());
		pkgCompilerCombo.addModifyListener(new SavingListener());
		archOptsText.addModifyListener(new SavingListener());
		gccOptsText.addModifyListener(new SavingListener());
		gppOptsText.addModifyListener(new SavingListener());
		ldOptsText.addModifyListener(new SavingListener());
		asOptsText.addModifyListener(new SavingListener());
	}

	@Override
	public boolean performOk() {
		// save values to settings
		getSetting("machine").setValue(
				machineText.getText());
		getSetting("arch_name").setValue(
				archNameText.getText());
		getSetting("arch_triplet").setValue(
				archTripletText.getText());
		getSetting("arch_compiler_prefix").setValue(
				compilerPrefixText.getText());
		getSetting("arch_options").setValue(
				archOptsText.getText());
		getSetting("gcc_options").setValue(
				gccOptsText.getText());
		getSetting("gPP_options").setValue(
				gppOptsText.getText());
		getSetting("ld_options").setValue(
				ldOptsText.getText());
		getSetting("as_options").setValue(
				asOptsText.getText());
		// Looks up the package by the combo's shown name through the setData map filled in
		// initialize.
		IPlatformPackage pkg = (IPlatformPackage)kernelCompilerCombo.getData(kernelCompilerCombo.getText());
		// With no selection, or a name that has no mapped package, the stored package setting is
		// left unchanged.
		if (pkg != null) getSetting("kernel_compiler_package").setValue(pkg.getId());
		pkg = (IPlatformPackage)pkgCompilerCombo.getData(pkgCompilerCombo.getText());
		if (pkg != null) getSetting("package_compiler_package").setValue(pkg.getId());

		// The option strings are saved exactly as typed, even when empty.
		return super.performOk();
	}

	@Override
	public boolean isValid() {
		// No field is checked, so the page always reports itself valid.
		return true;
	}

	@Override
	public boolean okToLeave() {
		// Leaving the page is never blocked, even with unsaved edits.
		return true;
	}

	@Override
	public boolean performCancel() {
		// Cancel succeeds without restoring any widget to its stored value.
		return true;
	}

	public String getDescription() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public void performHelp() {
	}

	@Override
	public void dispose() {
	}

	public Set<IPlatformPackage> getListCompilerPackage() {
		// A HashSet drops packages that are equal and gives no fixed order, so combo items appear
		// in hash order rather than in the platform's list order.
		Set<IPlatformPackage> listCompiler = new HashSet<IPlatformPackage>();
		for (IPlatformPackage pkg : PlatformManager.getDefault()
				.getListPackages()) {
			// Only packages that PlatformManager classes as compilers feed the kernel compiler
			// combo.
			if (PlatformManager.isCompilerPackage(pkg)) {
				listCompiler.add(pkg);
			}
		}
		return listCompiler;
	}

	public Set<IPlatformPackage> getListToolsetPackage() {
		// Built the same way as the compiler list, but filtered with isToolsetPackage for the
		// packages compiler combo.
		Set<IPlatformPackage> listToolset = new HashSet<IPlatformPackage>();
		for (IPlatformPackage pkg : PlatformManager.getDefault()
				.getListPackages()) {
			if (PlatformManager.isToolsetPackage(pkg)) {
				listToolset.add(pkg);
			}
		}
		return listToolset;
	}
}
