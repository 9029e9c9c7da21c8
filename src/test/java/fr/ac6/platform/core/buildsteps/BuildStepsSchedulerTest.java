/*
 * Runs builds of the example platform's hello and libgreet packages through the default
 * BuildStepsManager and checks which tasks ran, in what order, and which files they left. The test
 * registers itself as a build listener: hasChanged records each task of the two packages the first
 * time it is seen ongoing, so ran keeps the start order, and hasFinished and hasFailed append to
 * ends. Each test re-imports the example project and deletes the two packages' own projects before
 * adding the listener, so every build starts from nothing. Jobs returned by the manager are
 * joined, so the assertions see the finished state.
 */
package fr.ac6.platform.core.buildsteps;

import static org.junit.Assert.*;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.tasks.CleanSysrootTask;
import fr.ac6.platform.core.buildsteps.tasks.CompileTask;
import fr.ac6.platform.core.buildsteps.tasks.ConfigureTask;
import fr.ac6.platform.core.buildsteps.tasks.FetchShellTask;
import fr.ac6.platform.core.buildsteps.tasks.IShellTask;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.core.buildsteps.tasks.ImportTask;
import fr.ac6.platform.core.buildsteps.tasks.PackageTask;
import fr.ac6.platform.core.buildsteps.tasks.PopulateSysrootTask;
import fr.ac6.platform.core.buildsteps.tasks.TaskFactory;
import fr.ac6.platform.core.buildsteps.tasks.tags.TaskTag;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.test.EclipseRuntime;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builds of the example platform through BuildStepsManager, and the tasks they run.
 */
public class BuildStepsSchedulerTest implements IBuildStepsListener {

	private IProject project;
	private PlatformProject platform;
	private IPlatformPackage hello;
	private IPlatformPackage libgreet;
	/** The tasks in the order they started, and the ends told. */
	private List<ITask> ran = new ArrayList<ITask>();
	/**
	 * The listener callbacks append to these lists; JUnit makes a new test instance for each test,
	 * so each test starts with both lists empty.
	 */
	private List<String> ends = new ArrayList<String>();

	@BeforeClass
	public static void startRuntime() throws Exception {
		EclipseRuntime.start();
	}

	@Before
	public void loadExample() throws Exception {
		project = EclipseRuntime.importProject(new File("example"), "example");
		platform = PlatformManager.getDefault().getPlatform(project);
		hello = PlatformManager.getDefault().getPackageFromId("hello_1.0-r0");
		libgreet = PlatformManager.getDefault().getPackageFromId("libgreet_1.0-r0");
		// Deleting each package's project together with its content removes output from earlier
		// builds.
		for (IPlatformPackage pkg : new IPlatformPackage[] { hello, libgreet }) {
			pkg.getIProject().delete(true, true, null);
		}
		BuildStepsManager.getDefault().addListener(this);
	}

	@Override
	public void hasStarted(BuildStepsScheduler scheduler) {
	}

	@Override
	public void hasChanged() {
		// Only hello and libgreet are watched, and a task is added once, when first seen ongoing,
		// so a task that runs twice in one build counts once.
		for (IPlatformPackage pkg : new IPlatformPackage[] { hello, libgreet }) {
			for (ITask task : pkg.getBuildStepsGraph().getListTasks()) {
				if (task.getStatus().equals(ITask.STATUS_ONGOING) && !ran.contains(task)) {
					ran.add(task);
				}
			}
		}
	}

	@Override
	public void hasFinished() {
		ends.add("finished");
	}

	@Override
	public void hasFailed() {
		ends.add("failed");
	}

	/**
	 * Blocks until the job ends, then reports whether its result status is OK.
	 */
	private boolean run(Job job) throws InterruptedException {
		job.join();
		return job.getResult().isOK();
	}

	private ITask task(IPlatformPackage pkg, Class<?> taskClass) {
		return pkg.getBuildStepsGraph().getTaskFromClass(taskClass);
	}

	private File file(String path) {
		return new File(project.getLocation().toFile(), path);
	}

	/**
	 * Writes the script into the package's local scripts folder and refreshes the project, so the
	 * workspace sees the new file.
	 */
	private void writeLocalScript(IPlatformPackage pkg, String name, String content) throws Exception {
		File script = file("packages/" + pkg.getId() + "/buildsteps/scripts/" + name);
		script.getParentFile().mkdirs();
		Files.write(script.toPath(), content.getBytes());
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	@Test
	public void buildRunsWhatIsNeededOnceInOrder() throws Exception {
		BuildStepsManager manager = BuildStepsManager.getDefault();
		((IShellTask) task(hello, CompileTask.class)).setFakeroot(true);
		assertTrue(run(manager.build(platform, hello)));
		assertEquals(List.of("finished"), ends);
		// Building hello from nothing runs thirteen tasks across both packages, with libgreet's
		// populate-sysroot started before hello's configure.
		assertEquals(13, ran.size());
		assertTrue(ran.indexOf(task(libgreet, PopulateSysrootTask.class)) < ran.indexOf(task(hello, ConfigureTask.class)));
		assertTrue(file("sysroots/target/usr/bin/hello").canExecute());
		assertTrue(file("sysroots/target/usr/lib/libgreet.a").exists());
		assertTrue(file("feeds/hello_1.0-r0.tar.gz").exists());
		// the fakeroot state file of the compile is neither installed nor packed
		assertFalse(file("sysroots/target/hello_1.0-r0.fakeroot").exists());
		// Lists the feed archive with tar and searches the listing for any .fakeroot entry.
		Process tar = new ProcessBuilder("tar", "tzf", file("feeds/hello_1.0-r0.tar.gz").getPath()).start();
		assertFalse(new String(tar.getInputStream().readAllBytes()).contains(".fakeroot"));
		// each task kind keeps its tag in its own folder
		String install = hello.getIProject().getLocation().toOSString() + "/_install/";
		String[][] tagFolders = { { "downloads/", FetchShellTask.SUPER_ID }, { install, CompileTask.SUPER_ID },
				{ "sysroots/target/", PopulateSysrootTask.SUPER_ID }, { "feeds/", PackageTask.SUPER_ID } };
		for (String[] tagFolder : tagFolders) {
			// An entry starting with a slash is absolute (the install folder of hello's own
			// project); the others are relative to the platform project.
			File folder = tagFolder[0].startsWith("/") ? new File(tagFolder[0]) : file(tagFolder[0]);
			assertTrue(TaskTag.getTagFile(folder, hello.getBuildStepsGraph().getTaskFromSuperId(tagFolder[1]).getId()).exists());
		}

		ran.clear();
		// A second build with nothing changed runs no task.
		assertTrue(run(manager.build(platform, hello)));
		assertEquals(List.of(), ran);

		// invalidate: the task and those after it run again; force: the task alone
		assertTrue(run(manager.forceThenRebuild(platform, task(hello, CompileTask.class))));
		// Forcing compile reruns it and the four tasks after it, starting with compile.
		assertEquals(5, ran.size());
		assertEquals(task(hello, CompileTask.class), ran.get(0));
		ran.clear();
		assertTrue(run(manager.execute(platform, task(hello, ConfigureTask.class), true)));
		assertEquals(List.of(task(hello, ConfigureTask.class)), ran);
		ran.clear();
		// Rebuilding libgreet runs its eight tasks; the feed then holds the dev sub-package
		// archive but none for libgreet itself.
		assertTrue(run(manager.rebuild(platform, libgreet)));
		assertEquals(8, ran.size());
		assertTrue(file("feeds/libgreet-dev_1.0-r0.tar.gz").exists());
		assertFalse(file("feeds/libgreet_1.0-r0.tar.gz").exists());
	}

	@Test
	public void failingScriptStopsTheBuild() throws Exception {
		// A configure script that exits with 1 makes libgreet's configure fail; the build reports
		// failed, that task is the last one started, and hello's configure is left waiting.
		writeLocalScript(libgreet, "configure.sh", "exit 1\n");
		assertFalse(run(BuildStepsManager.getDefault().build(platform, hello)));
		assertEquals(List.of("failed"), ends);
		assertEquals(ITask.STATUS_FAIL, task(libgreet, ConfigureTask.class).getStatus());
		assertEquals(task(libgreet, ConfigureTask.class), ran.get(ran.size() - 1));
		assertEquals(ITask.STATUS_WAIT, task(hello, ConfigureTask.class).getStatus());
	}

	@Test
	public void fetchNeedsItsMarkerAndSkipsEmptySource() throws Exception {
		ITask fetch = task(libgreet, FetchShellTask.class);
		// The script copies the source into the download location; the job is still expected to
		// fail, yet the copied Makefile is there.
		writeLocalScript(libgreet, "fetch.sh", "cp -a \"$SRC_LOC\" \"$DOWNLOAD_LOC\"\n");
		assertFalse(run(BuildStepsManager.getDefault().execute(platform, fetch, false)));
		assertTrue(file("downloads/libgreet/Makefile").exists());

		// With the source pointing at an empty folder, the fetch task is not outdated.
		libgreet.setSourceLocation("${PLATFORM_LOC}/sources/empty");
		assertFalse(fetch.isOutdated(libgreet.getBuildStepsGraph().getGraph()));
	}

	@Test
	public void cleanEmptiesTheSysrootAndResetsTags() throws Exception {
		assertTrue(run(BuildStepsManager.getDefault().build(platform, libgreet)));
		assertTrue(file("sysroots/target/usr/include/greet.h").exists());

		// Cleaning removes the installed header and makes the import task outdated again; a new
		// internal clean-sysroot task, once given the platform, is outdated too.
		assertTrue(run(BuildStepsManager.getDefault().clean(platform, libgreet)));
		assertFalse(file("sysroots/target/usr/include/greet.h").exists());
		assertTrue(task(libgreet, ImportTask.class).isOutdated(libgreet.getBuildStepsGraph().getGraph()));
		ITask cleanTask = TaskFactory.createNewInternalTask(null, libgreet, CleanSysrootTask.SUPER_ID);
		cleanTask.setPlatform(platform);
		assertTrue(cleanTask.isOutdated(libgreet.getBuildStepsGraph().getGraph()));
	}
}
