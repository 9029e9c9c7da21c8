/*
 * Activates the plug-in and gives static helpers built on the shared instance that start sets and
 * stop clears: logging errors to the plug-in's log, showing them in a dialog, finding bundle
 * images, and copying bundled template binaries into a platform's native bin folder. The helpers
 * that call getDefault need the bundle started. Before start or after stop, getDefault returns
 * null and those helpers throw a NullPointerException.
 */
package fr.ac6.platform;

import fr.ac6.platform.core.PlatformProject;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in.
 */
public class PlatformPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "fr.ac6.platform"; //$NON-NLS-1$

	private static PlatformPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start, so getDefault only hands out an instance that has started.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so callers no longer reach the instance while it shuts down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the shared instance
	 */
	public static PlatformPlugin getDefault() {
		return plugin;
	}

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Logs the error, and shows it on the UI thread when a workbench runs.
	 */
	public static void errorDialog(String title, String message, Throwable t) {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, message, t);
		getDefault().getLog().log(status);
		if (PlatformUI.isWorkbenchRunning()) {
			// asyncExec queues the dialog on the UI thread and returns at once, so a caller on a
			// Job thread does not block; the status is already logged above either way.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> ErrorDialog.openError(
					PlatformUI.getWorkbench().getDisplay().getActiveShell(), title, message, status));
		}
	}

	public static void logException(Throwable t, String title, String message) {
		// The title and message are joined as "title: message", e.g. "Internal scripts: Cannot
		// find the internal scripts".
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, title + ": " + message, t));
	}

	/**
	 * Copies the plug-in's template bin/[type/]binName into the platform's native bin folder.
	 */
	public static void addBinFromTemplate(PlatformProject platform, String binName, String type) {
		// Example: type "arm" and binName "tool" give "bin/arm/tool", and a null type gives
		// "bin/tool". The target file keeps only binName and drops the type folder.
		String path = "bin/" + (type != null ? type + "/" : "") + binName;
		URL url = getDefault().getBundle().getEntry(path);
		// A missing template is skipped silently, without a log entry.
		if (url == null) {
			return;
		}
		IFile binFile = platform.getNativeBinIFolder().getFile(binName);
		try (InputStream in = url.openStream()) {
			binFile.create(in, true, null);
			// The executable bit is set on the local file after creation, because an InputStream
			// carries no file permissions.
			binFile.getLocation().toFile().setExecutable(true);
		} catch (Exception e) {
			logException(e, "Cannot add binary", "Cannot add " + binName + " to the platform");
		}
	}
}
