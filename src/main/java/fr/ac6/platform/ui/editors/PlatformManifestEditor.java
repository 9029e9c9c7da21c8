package fr.ac6.platform.ui.editors;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.license.LicenseServerClient;
import fr.ac6.platform.ui.editors.pages.PackagesTreeEditorPage;
import fr.ac6.platform.ui.editors.pages.arch.ArchSettingsEditorPage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * The editor of the platform manifest file: the Packages page and the target architecture page of
 * the platform of the file's project.
 */
public class PlatformManifestEditor extends FormEditor {

	private PlatformProject fPlatform;

	private ArchSettingsEditorPage archPage;

	private boolean isDirty;

	/**
	 * The platform is loaded once, before the pages are made.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		fPlatform = PlatformManager.getDefault().getPlatform(((IFileEditorInput) input).getFile().getProject());
	}

	public PlatformProject getPlatform() {
		return fPlatform;
	}

	/**
	 * The editor is enabled only when the licence server grants the licence.
	 */
	public final boolean isEnabled() {
		return LicenseServerClient.checkOut(PlatformPlugin.PLUGIN_ID);
	}

	@Override
	protected void addPages() {
		try {
			addPage(new PackagesTreeEditorPage(this, isEnabled()));
			archPage = new ArchSettingsEditorPage(this);
			addPage(archPage);
		} catch (PartInitException e) {
			PlatformPlugin.logException(e, "Platform editor error", "Cannot add the pages of the platform editor");
		}
	}

	/**
	 * The architecture page applies its fields, then the platform definition alone is written.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		archPage.performOk();
		PlatformManager.getDefault().saveOnlyPlatform(getPlatform());
		setDirty(false);
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	public void setDirty(boolean dirty) {
		isDirty = dirty;
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public boolean isDirty() {
		return isDirty || super.isDirty();
	}
}
