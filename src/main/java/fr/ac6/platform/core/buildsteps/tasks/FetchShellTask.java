/*
 * Shell task that runs fetch.sh to download a package source into the platform download directory,
 * where it also keeps its history. isOutdated forces a fetch when the downloaded file is missing,
 * and execute reports success only when a "<name>.done" marker exists there.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.utils.FileUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.graph.DefaultEdge;

public class FetchShellTask extends AbstractShellTask implements IFetchTask {

	public static final String SUPER_ID = "fr.ac6.platform.default.task.fetchTask";

	/* Constructors and IDs */
	public FetchShellTask() {
		super();
		this.setName("Fetch");
		this.setDescription("Fetch the package source");
		this.setScriptName("fetch.sh");
	}

	public FetchShellTask(IPlatformPackage pkg) {
		super("Fetch", pkg);
		this.setDescription("Fetch the package source");
		this.setScriptName("fetch.sh");
	}

	public FetchShellTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
		this.setDescription("Fetch the package source");
		this.setScriptName("fetch.sh");
	}

	/* Task class specifics */

	@Override
	public String getClassId() {
		return SUPER_ID;
	}

	/* Overriding parameters */
	@SuppressWarnings("null")
	@Override
	public File getTagParentFolder() {
		return this.getPlatform().getDownloadDirectory();
	}

	@Override
	public boolean isOutdated(DirectedAcyclicGraph<ITask, DefaultEdge> graph) {
		/* No need to call fetch for label packages */
		if (!PlatformManager.isLabelPackage(this.getPackage())){
			
			// The source name "empty" marks a package with nothing to download, so the task is
			// never outdated.
			String srcName = FileUtils.getFileName(this.getPackage().getSourceLocation());
			if (srcName.equals("empty")) {
				return false;
			}
			File downloadDir = this.getPlatform().getDownloadDirectory();
			File srcFile = new File(downloadDir, srcName);
			// A missing download forces the fetch before the tag is checked; label packages go
			// straight to the tag comparison.
			if (srcFile == null || !srcFile.exists()) {
				return true;
			}
		}
		
		return super.isOutdated(graph);
	}

	@SuppressWarnings("null")
	@Override
	public int execute(IProgressMonitor monitor) {
		// The script's own status is returned only if the .done check below passes.
		int status = super.execute(monitor);

		IPlatformPackage pkg = this.getPackage();
		/* No need to call fetch for label packages */
		if (!PlatformManager.isLabelPackage(pkg)) {

			/*
			 * Check that the download process ended: download dir should have a
			 * file name + .done
			 */
			String srcName = FileUtils.getFileName(pkg.getSourceLocation());
			// A local folder source is marked by name and version instead; for example a package
			// "zlib" at version "1.2" needs "zlib-1.2.done".
			if (pkg.getSourceLocationType().equals("local_folder")){
				srcName = pkg.getName() + "-" + pkg.getVersion();
			}
			
			if (!srcName.equals("empty")) {
				File downloadDir = this.getPlatform().getDownloadDirectory();

				// The marker confirms the download finished, so a missing marker turns the task
				// into EXECUTION_FAIL whatever the script returned.
				File srcFile = new File(downloadDir, srcName + ".done");
				if (srcFile == null || !srcFile.exists()) {

					return EXECUTION_FAIL;
				}
			}
		}
		return status;
	}
}
