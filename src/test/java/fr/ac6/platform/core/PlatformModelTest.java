/*
 * Exercises the platform and package model on the example workspace project. Each test works on a
 * freshly imported copy of the example folder and the platform read from it, changes the model
 * through PlatformManager and the package objects, then checks the result in memory or by reading
 * it back from disk. The runtime is started once for the class, before any import, since importing
 * needs the workspace. Every lookup goes through the shared default manager. Packages made by
 * newPackage all get version 2.0 and revision r1, so the ids expected for them end in _2.0-r1.
 */
package fr.ac6.platform.core;

import static org.junit.Assert.*;

import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.buildsteps.tasks.AbstractTask;
import fr.ac6.platform.core.buildsteps.tasks.BuildLabelTask;
import fr.ac6.platform.core.buildsteps.tasks.FetchShellTask;
import fr.ac6.platform.core.buildsteps.tasks.IConfigureTask;
import fr.ac6.platform.core.buildsteps.tasks.IPopulateSysrootTask;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.dependencies.PackageDependency;
import fr.ac6.platform.core.settings.Setting;
import fr.ac6.platform.core.settings.SettingStore;
import fr.ac6.platform.core.settings.VariablesHelper;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.parsers.PackageDefinitionParser;
import fr.ac6.platform.test.EclipseRuntime;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The platform and package model on the example platform, loaded as a workspace project.
 */
public class PlatformModelTest {

	/**
	 * Ids of the two packages of the example platform, written as name_version-revision; hello
	 * needs libgreet at build time, as the first manifest check expects.
	 */
	private static final String HELLO = "hello_1.0-r0";
	private static final String LIBGREET = "libgreet_1.0-r0";

	private IProject project;
	private PlatformProject platform;
	/**
	 * The shared default manager; getPlatform and every package lookup in these tests go through
	 * it.
	 */
	private PlatformManager manager = PlatformManager.getDefault();

	/**
	 * Runs once per class; EclipseRuntime.start launches at most once per JVM, so every test class
	 * can call it.
	 */
	@BeforeClass
	public static void startRuntime() throws Exception {
		EclipseRuntime.start();
	}

	/**
	 * Re-imports the example folder before each test, deleting the project of that name with its
	 * content, so changes saved by one test do not reach the next.
	 */
	@Before
	public void loadExample() throws Exception {
		project = EclipseRuntime.importProject(new File("example"), "example");
		platform = manager.getPlatform(project);
	}

	/**
	 * Creates a package through the factory of the registered type typeId, always at version 2.0
	 * and revision r1; for example the name linux gives the id linux_2.0-r1 checked later.
	 */
	private IPlatformPackage newPackage(String typeId, String name) {
		return PlatformCore.getDefault().getPlatformPackageType(typeId).getFactory().createPlatformPackage(name, "2.0", "r1");
	}

	@Test
	public void platformDefinitionIsReadAndWrittenBack() {
		assertEquals("example_1.0", platform.getId());
		assertEquals(new TreeSet<>(Arrays.asList(HELLO, LIBGREET)), platform.getListPackages());
		assertEquals("arm", platform.getConfiguration("fr.ac6.platform.arch.target.settings").getSettingStore().getValue("arch_name"));
		assertEquals("Hello", platform.getEnvVars().get("GREETING").getValue());

		// Changes the description, adds a user variable that refers to another, and adds a C
		// setting, then saves only the platform definition and reads it back through the manager.
		platform.setDescription("changed");
		platform.getEnvVars().put("EXTRA", new Setting("EXTRA", "${GREETING} world"));
		platform.getConfiguration("fr.ac6.platform.lang.c").getSettingStore().addNewSetting("CFLAGS", "CFLAGS", "-O2", "user");
		manager.saveOnlyPlatform(platform);

		PlatformProject reread = manager.getPlatform(project);
		assertEquals("changed", reread.getDescription());
		// EXTRA is stored with its reference; evaluating it on the re-read platform resolves
		// GREETING=Hello and gives Hello world.
		assertEquals("Hello world", reread.evalValue("${EXTRA}"));
		assertEquals("-O2", reread.getConfiguration("fr.ac6.platform.lang.c").getSettingStore().getValue("CFLAGS"));
		// Saving only the platform must leave its package list unchanged.
		assertEquals(platform.getListPackages(), reread.getListPackages());
	}

	@Test
	public void packageManifestsAreParsedWrittenAndErased() throws Exception {
		IPlatformPackage hello = manager.getPackageFromId(HELLO);
		assertEquals("Package", hello.getType().getName());
		assertEquals("C", hello.getType().getLanguage().getName());
		assertEquals(Arrays.asList(LIBGREET), PackageDependency.getBuildtimeDependencies(hello.getDependencies()));

		// create, then update, with the build steps
		IPlatformPackage kernel = newPackage("fr.ac6.platform.c.kernel", "linux");
		// The kernel type puts the package in the project's kernel list, so
		// getListKernels(project).get(0) is this package as read back from disk.
		kernel.setSourceLocationType(IPlatformPackage.LOCATION_REMOTE_ARCHIVE);
		kernel.setSourceLocation("http://localhost/linux-2.0.tar.xz");
		kernel.getDependencies().add(new PackageDependency("runtime", HELLO));
		PlatformManager.saveEntry(platform, kernel);
		assertEquals(kernel.getDependencies(), PlatformManager.getListKernels(project).get(0).getDependencies());
		platform.addPackage(kernel.getId());
		manager.saveFullPlatform(platform);
		// The description change is not checked after the re-read; only the source, the
		// dependencies and the tasks are.
		kernel.setDescription("ignored");
		kernel.getDependencies().add(new PackageDependency("buildtime", LIBGREET));
		// Renames the fetch task found by its super id; the second saveEntry must write the build
		// steps too, as the name check on the re-read package shows.
		kernel.getBuildStepsGraph().getTaskFromSuperId(FetchShellTask.SUPER_ID).setName("Download");
		PlatformManager.saveEntry(platform, kernel);

		IPlatformPackage reread = PlatformManager.getListKernels(project).get(0);
		assertEquals("linux_2.0-r1", reread.getId());
		assertEquals("http://localhost/linux-2.0.tar.xz", reread.getSourceLocation());
		assertEquals(kernel.getDependencies(), reread.getDependencies());
		assertEquals("Download", reread.getBuildStepsGraph().getTaskFromSuperId(FetchShellTask.SUPER_ID).getName());
		// The whole task list must survive the round trip, not only the renamed task.
		assertEquals(kernel.getBuildStepsGraph().getListTasks(), reread.getBuildStepsGraph().getListTasks());
		// Parsing hello's metadata folder as a package list must give a package equal to the one
		// already loaded.
		assertTrue(PlatformManager.getListPackages(new File[] { PlatformManager.getMetadataFolder(platform, hello) })
				.contains(hello));

		// the cached package is replaced by the one read again, its graph joined
		hello.setDescription("changed");
		// Reloading drops the in-memory change, so the description is null again, and the reloaded
		// hello's configure still has libgreet's populate-sysroot as a child.
		PlatformManager.reloadPackage(platform, hello);
		IPlatformPackage reloaded = manager.getPackageFromId(HELLO);
		assertNull(reloaded.getDescription());
		assertTrue(reloaded.getBuildStepsGraph().getChildrenOf(hello.getBuildStepsGraph().getTaskFromClass(IConfigureTask.class))
				.contains(manager.getPackageFromId(LIBGREET).getBuildStepsGraph().getTaskFromClass(IPopulateSysrootTask.class)));

		// After erasing the kernel, the kernel list is empty; parsing a missing id is expected to
		// give null and parsing a missing folder an empty result, not an exception.
		PlatformManager.eraseEntry(platform, kernel);
		assertTrue(PlatformManager.getListKernels(project).isEmpty());
		assertNull(PackageDefinitionParser.parsePackage(project, "missing_1-1"));
		assertTrue(PackageDefinitionParser.parseRawPackage(new File(project.getLocation().toFile(), "missing")).isEmpty());
		// removeAll is checked on a DOM built in memory: both dependency elements under
		// dependencies go, leaving no child nodes.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element deps = doc.createElement("dependencies");
		deps.appendChild(doc.createElement("dependency"));
		deps.appendChild(doc.createElement("dependency"));
		PackageDefinitionParser.removeAll(deps, Node.ELEMENT_NODE, "dependency");
		assertFalse(deps.hasChildNodes());
	}

	@Test
	public void packageQueries() {
		IPlatformPackage hello = manager.getPackageFromId(HELLO);
		IPlatformPackage libgreet = manager.getPackageFromName("libgreet");
		IPlatformPackage app = newPackage("fr.ac6.platform.c.package", "app");
		app.getDependencies().add(new PackageDependency("runtime", HELLO));
		// app is added to the platform and saved, so the dependency queries below see it.
		manager.addPackage(platform, app);
		PlatformManager.saveEntry(platform, app);

		assertTrue(manager.packageAlreadyExists("hello", "1.0", "r0"));
		// Dependencies are transitive: app needs hello at runtime and hello needs libgreet, so
		// both come back; TreeSets make the comparison ignore order.
		assertEquals(new TreeSet<>(Arrays.asList(hello, libgreet)), new TreeSet<>(PlatformManager.getListDependencies(platform, app)));
		assertTrue(PlatformManager.getListDependencies(platform, app).containsAll(Set.of(hello, libgreet)));
		// Dependants are direct only: libgreet gives just hello, not app, which reaches libgreet
		// only through hello.
		assertEquals(new TreeSet<>(Set.of(hello)), new TreeSet<>(PlatformManager.getListDependants(platform, libgreet)));
		assertEquals(Set.of(libgreet), hello.getRequiredPackagesList());
		// two packages that need each other
		libgreet.getDependencies().add(new PackageDependency("runtime", HELLO));
		assertEquals(Set.of(libgreet), PlatformManager.getListDependencies(new HashSet<>(manager.getListPackages()), hello));

		// Removing app takes its id off the platform, and both the folder lookup and the manager
		// lookup then give null.
		manager.removePackage(platform, app);
		assertFalse(platform.getListPackages().contains(app.getId()));
		assertNull(PlatformManager.getPackageFolder(platform, app.getId()));
		assertNull(manager.getPackageFromId(app.getId()));

		// the dependants lose the dependency, in the cache and on disk
		PlatformManager.removeDependencyOn(platform, libgreet);
		// libgreet was hello's only dependency, so its set is empty afterwards.
		assertTrue(hello.getDependencies().isEmpty());
		assertTrue(PlatformManager.getListDependants(platform, libgreet).isEmpty());
	}

	@Test
	public void packageKindsAndTargetCompiler() {
		IPlatformPackage compiler = newPackage("fr.ac6.platform.compiler", "gcc");
		// The compiler location refers to package variables; for gcc at 2.0 it evaluates to
		// /opt/gcc-2.0, as checked below.
		compiler.getSettingStore().addNewSetting("compiler_loc", "compiler_loc", "/opt/${PACKAGE_NAME}-${PACKAGE_VERSION}", "user");
		IPlatformPackage toolset = newPackage("fr.ac6.platform.toolset", "tools");
		toolset.getDependencies().add(new PackageDependency("runtime", compiler.getId()));
		// A dependency on an id that no package has; the compiler location reached through toolset
		// must still come out as gcc's.
		toolset.getDependencies().add(new PackageDependency("runtime", "absent_1-1"));
		IPlatformPackage module = newPackage("fr.ac6.platform.c.module", "mod");
		manager.addPackage(platform, compiler);
		manager.addPackage(platform, toolset);
		SettingStore arch = platform.getConfiguration("fr.ac6.platform.arch.target.settings").getSettingStore();
		// Ordinary packages use toolset and module packages use gcc, as the two
		// getArchCompilerPackage checks expect.
		arch.addNewSetting("package_compiler_package", "package_compiler_package", toolset.getId(), "user");
		arch.addNewSetting("kernel_compiler_package", "kernel_compiler_package", compiler.getId(), "user");

		IPlatformPackage hello = manager.getPackageFromId(HELLO);
		assertTrue(PlatformManager.isCompilerPackage(compiler) && PlatformManager.isBinaryPackage(toolset));
		assertEquals(toolset, manager.getArchCompilerPackage(platform, hello));
		assertEquals(compiler, manager.getArchCompilerPackage(platform, module));
		// hello's compiler package is the binary toolset, yet the location is gcc's, reached
		// through toolset's runtime dependency on it.
		assertEquals("/opt/gcc-2.0", manager.getTargetCompilerLoc(platform, hello));
		assertEquals("/opt/gcc-2.0", manager.getTargetCompilerAbsolutePath(platform, module));
		// native and binary packages have no target compiler
		hello.setNative(true);
		assertNull(manager.getTargetCompilerLoc(platform, hello));
		assertNull(manager.getTargetCompilerLoc(platform, toolset));
	}

	@Test
	public void platformEnvironment() {
		// With the compiler prefix arm-linux, the target sysroot location becomes
		// sysroots/arm-linux under the project.
		platform.getConfiguration("fr.ac6.platform.arch.target.settings").getSettingStore()
				.addNewSetting("arch_compiler_prefix", "arch_compiler_prefix", "arm-linux", "user");
		Map<String, String> envp = platform.getPlatformEnvp();
		String loc = project.getLocation().toOSString();
		assertEquals(loc + "/sysroots/arm-linux", envp.get("TARGET_SYSROOT_LOC"));
		// The test expects a sysroots/native directory to exist once the environment has been
		// read.
		assertTrue(new File(loc, "sysroots/native").isDirectory());
		assertEquals(loc + "/downloads", platform.getDownloadDirectory().getPath());
		// arch_gcc_options is handed over unevaluated, with its references left in place.
		assertEquals("${arch_options} ${gcc_options}", envp.get("arch_gcc_options"));
		assertEquals("Hello", envp.get("GREETING"));
		// a user variable replaces an internal one of the same name
		platform.getEnvVars().put("PLATFORM_NAME", new Setting("PLATFORM_NAME", "mine"));
		// The import names the project example, so with the override the result is mine example.
		assertEquals("mine example", platform.evalValue("${PLATFORM_NAME} " + project.getName()));
		assertTrue(platform.getNativeBinIFolder().exists());
		IPlatformPackage hello = manager.getPackageFromId(HELLO);
		// getLocalScript gives the path under packages/<id>/buildsteps/scripts even though no file
		// is there, and isLocalScript reports false for it.
		assertEquals(loc + "/packages/" + HELLO + "/buildsteps/scripts/my.sh",
				platform.getLocalScript("my.sh", hello).getLocation().toOSString());
		assertFalse(platform.isLocalScript("my.sh", hello));
	}

	@Test
	public void packageModel() {
		IPlatformPackage hello = manager.getPackageFromId(HELLO);
		IPlatformPackage libgreet = manager.getPackageFromId(LIBGREET);
		BuildStepsGraph graph = hello.getBuildStepsGraph();
		ITask configure = graph.getTaskFromClass(IConfigureTask.class);
		ITask popSysroot = libgreet.getBuildStepsGraph().getTaskFromClass(IPopulateSysrootTask.class);

		// default sequence, joined to the needed package's populate sysroot
		assertEquals(8, graph.getOrderedListTasks().size());
		assertEquals(BuildLabelTask.SUPER_ID, graph.getOrderedListTasks().get(0).getClassId());
		assertTrue(graph.getChildrenOf(configure).contains(popSysroot));
		// The dependency ids of configure are exactly that one populate-sysroot task id.
		assertEquals(Set.of(popSysroot.getId()), graph.getDependencyTaskIdFrom(configure));

		// Dynamic settings hold references, not values: PACKAGE_ARCH stays ${arch_triplet} for a
		// target package, while a native one gets the literal native.
		Map<String, String> dyn = hello.getDynamicSettingStore().getMapSettingValue();
		assertEquals("${arch_triplet}", dyn.get("PACKAGE_ARCH"));
		assertEquals("${TARGET_SYSROOT_LOC}", dyn.get("SYSROOT_LOC"));
		IPlatformPackage tool = newPackage("fr.ac6.platform.c.package", "tool");
		tool.setNative(true);
		assertEquals("native", tool.getDynamicSettingStore().getValue("PACKAGE_ARCH"));
		// A package named tool splits into dev, dbg and doc sub-packages plus itself; the key of
		// the dev pattern replaces the hyphen with an underscore.
		assertEquals("tool-dev tool-dbg tool-doc tool", tool.getSettingStore().getValue("splitted_packages"));
		assertEquals("usr/include/* usr/lib/*.a usr/lib/*.la usr/lib/pkgconfig/*", tool.getSettingStore().getValue("split_pattern_tool_dev"));
		// A sub-package's full name takes the parent's version and revision.
		assertEquals("tool-dev_2.0-r1", tool.getSubPackageFullName("tool-dev"));

		// hello and libgreet need q: dropping libgreet keeps hello's edge to q
		IPlatformPackage q = newPackage("fr.ac6.platform.c.package", "q");
		manager.addPackage(platform, q);
		ITask qPopSysroot = q.getBuildStepsGraph().getTaskFromClass(IPopulateSysrootTask.class);
		// a label has no populate sysroot: the dependencies after it still get their edges
		IPlatformPackage base = newPackage("fr.ac6.platform.label", "base");
		manager.addPackage(platform, base);
		hello.getDependencies().add(new PackageDependency("buildtime", base.getId()));
		// After q is added to each package, applyDefaultDependency is called so that its graph
		// gets the new edges; libgreet goes first, then hello.
		for (IPlatformPackage pkg : new IPlatformPackage[] { libgreet, hello }) {
			pkg.getDependencies().add(new PackageDependency("buildtime", q.getId()));
			pkg.applyDefaultDependency();
		}
		assertNull(libgreet.getBuildStepsGraph().getTask(qPopSysroot.getId()));
		// Removing libgreet from hello cuts configure's edge to libgreet's populate-sysroot but
		// keeps the edge to q, which libgreet also needed; hello then requires only base and q.
		hello.removeDependency(new PackageDependency("buildtime", LIBGREET));
		assertFalse(graph.getChildrenOf(configure).contains(popSysroot));
		assertTrue(graph.getChildrenOf(configure).contains(qPopSysroot));
		assertEquals(Set.of(base, q), hello.getRequiredPackagesList());
	}

	@Test
	public void variablesAreEvaluated() {
		Map<String, String> map = new HashMap<>();
		map.put("A", "${B}/a");
		map.put("B", "${C}");
		map.put("C", "c");
		map.put("LOOP", "${LOOP}x");
		// References resolve through chains, A to B to C giving c/a, and an unknown name is left
		// as written.
		assertEquals("c/a and ${MISSING}", VariablesHelper.evalValue("${A} and ${MISSING}", map));
		// A self-reference must end rather than loop; only the trailing x is checked.
		assertTrue(VariablesHelper.evalValue("${LOOP}", map).endsWith("x"));
		SettingStore first = new SettingStore();
		first.addNewSetting("V", "V", "first", "user");
		SettingStore second = new SettingStore();
		second.addNewSetting("V", "V", "second", "user");
		// With several stores the last one given wins for the same key.
		assertEquals("second", VariablesHelper.evalValue("${V}", first, second));
		// a missing key is looked up in the parent store
		second.getMapSettings().clear();
		second.setParentSettingStore(first);
		assertEquals("first", second.getValue("V"));
		// Later maps override the seed and the earlier ones: K ends as two.
		Map<String, String> merged = VariablesHelper.evalUnifiedMapVariables(new HashMap<>(Map.of("K", "seed")),
				Map.of("K", "one"), Map.of("K", "two"));
		assertEquals("two", merged.get("K"));
	}

	@Test
	public void dependencySetsAndIds() {
		Set<IPackageDependency> deps = new TreeSet<>();
		deps.add(new PackageDependency("runtime", "b_1-1"));
		deps.add(new PackageDependency("buildtime", "a_1-1"));
		// The exact duplicate collapses in the TreeSet, but the same id with another kind stays,
		// so a_1-1 appears twice in the id list, sorted before b_1-1.
		deps.add(new PackageDependency("buildtime", "a_1-1"));
		deps.add(new PackageDependency("runtime", "a_1-1"));
		assertEquals(Arrays.asList("a_1-1", "a_1-1", "b_1-1"), PackageDependency.getDependencies(deps));
		// Only the buildtime entry passes the buildtime filter.
		assertEquals(Arrays.asList("a_1-1"), PackageDependency.getBuildtimeDependencies(deps));

		IPlatformPackage pkg = newPackage("fr.ac6.platform.c.package", "my pkg");
		// Spaces in the name are kept in the id.
		assertEquals("my pkg_2.0-r1", pkg.getId());
		// A task id is task., the lower-cased task name with spaces turned into hyphens, a dot,
		// then the package id.
		assertEquals("task.clean-sysroot.my pkg_2.0-r1", AbstractTask.createId("Clean sysroot", pkg));
		// A label package created with an empty version and a null revision gets none for both in
		// its id.
		assertEquals("foo_none-none", PlatformCore.getDefault().getPlatformPackageType("fr.ac6.platform.label")
				.getFactory().createPlatformPackage("foo", "", null).getId());
	}
}
