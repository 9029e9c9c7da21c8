package fr.ac6.platform.ui.editors.pages.arch;

import fr.ac6.platform.ui.editors.PlatformManifestEditor;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * Page of the platform editor that hosts an ArchSettingPage on the platform's target arch
 * configuration.
 */
public class ArchSettingsEditorPage extends FormPage {

	public static final String PAGE_ID = "fr.ac6.platform.ui.editors.page.archSettingsEditorPage"; //$NON-NLS-1$

	public static final String TARGET_CONFIGURATION_ID = "fr.ac6.platform.arch.target.settings"; //$NON-NLS-1$

	private static final String PAGE_TITLE = "Target"; //$NON-NLS-1$

	private ArchSettingPage archSettingPage;

	public ArchSettingsEditorPage(PlatformManifestEditor editor) {
		super(editor, PAGE_ID, PAGE_TITLE);
	}

	@Override
	protected void createFormContent(IManagedForm mform) {
		super.createFormContent(mform);
		PlatformManifestEditor editor = (PlatformManifestEditor) getEditor();
		Composite body = mform.getForm().getBody();
		body.setLayout(new GridLayout());
		archSettingPage = new ArchSettingPage();
		archSettingPage.init(editor, editor.getPlatform().getConfiguration(TARGET_CONFIGURATION_ID));
		archSettingPage.createSettingArea(body);
		archSettingPage.initialize();
	}

	/**
	 * Puts the page's values into the configuration. The page's widgets exist only once the page
	 * has been shown; before that there is nothing to put.
	 */
	public void performOk() {
		if (archSettingPage != null) {
			archSettingPage.performOk();
		}
	}

	@Override
	public void dispose() {
		if (archSettingPage != null) {
			archSettingPage.dispose();
		}
		super.dispose();
	}
}
