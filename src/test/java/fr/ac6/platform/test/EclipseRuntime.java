/*
 * Boots one embedded Equinox framework per JVM for the tests and installs the class path into it
 * as bundles. start caches the context, or the first failure, so later calls return the same
 * runtime or rethrow the same exception instead of launching again. launch empties target/eclipse,
 * starts the framework delegating to the application class loader, installs each class path jar
 * that has a bundle symbolic name, a generated manifest-only batik css bundle and then the plug-in
 * from the project root, and starts a fixed list of bundles by name. The bundles map ties each
 * class location to its bundle so that Helper can tell which bundle a class came from.
 */
package fr.ac6.platform.test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Starts one embedded Equinox per JVM with every bundle of the test class path and the
 * plug-in fr.ac6.platform installed from the project root (its classes from target/classes).
 * Tests call {@link #start()} in their @BeforeClass.
 */
public class EclipseRuntime
{
	/**
	 * Started in this order once everything is installed; a name with no installed bundle is
	 * passed over.
	 */
	private static final String[] START = { "org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.core.jobs", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime",
			"org.eclipse.core.resources", "fr.ac6.platform" };

	/** bundle installed from each class path location, for FrameworkUtil.getBundle(Class) */
	private static final Map<String, Bundle> bundles = new HashMap<>();
	private static BundleContext context;
	/**
	 * Kept so that a launch which failed is never retried.
	 */
	private static Exception failure;

	public static synchronized BundleContext start() throws Exception
	{
		if (failure != null)
			throw failure;
		if (context == null) {
			try {
				context = launch();
			} catch (Exception | Error e) {
				failure = new Exception("Eclipse runtime failed to start", e);
				throw failure;
			}
		}
		return context;
	}

	private static BundleContext launch() throws Exception
	{
		File target = new File("target").getAbsoluteFile();
		File area = new File(target, "eclipse");
		// The area is emptied first so that framework and workspace state from an earlier run does
		// not carry over.
		delete(area.toPath());
		area.mkdirs();
		Map<String, String> props = new HashMap<>();
		// The app parent loader and boot delegation of * let bundles load classes from the test
		// class path.
		props.put("osgi.parentClassloader", "app");
		props.put("org.osgi.framework.bootdelegation", "*");
		props.put("osgi.install.area", area.toURI().toString());
		props.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		props.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		EclipseStarter.setInitialProperties(props);
		BundleContext ctx = EclipseStarter.startup(new String[0], null);
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File jar = new File(entry);
			// Directories and jars without a Bundle-SymbolicName are passed over, and
			// org.eclipse.osgi is left out since it already runs as the framework.
			String bsn = jar.isFile() ? symbolicName(jar) : null;
			if (bsn != null && !bsn.equals("org.eclipse.osgi"))
				install(ctx, jar, jar);
		}
		install(ctx, sacStub(area), null);
		// The plug-in is installed from the project root, where its manifest is, but mapped to
		// target/classes; test-classes maps to the same bundle, so test classes resolve to the
		// plug-in too.
		Bundle plugin = install(ctx, target.getParentFile(), new File(target, "classes"));
		bundles.put(new File(target, "test-classes").getAbsolutePath(), plugin);
		for (String name : START)
			for (Bundle b : ctx.getBundles())
				if (name.equals(b.getSymbolicName()))
					b.start();
		return ctx;
	}

	private static String symbolicName(File jar) throws Exception
	{
		try (JarFile file = new JarFile(jar)) {
			Manifest m = file.getManifest();
			String bsn = m == null ? null : m.getMainAttributes().getValue("Bundle-SymbolicName");
			// Keeps the name before any directive, so a;singleton:=true gives a.
			return bsn == null ? null : bsn.split(";")[0].trim();
		}
	}

	private static Bundle install(BundleContext ctx, File location, File classes) throws Exception
	{
		// A reference: location makes the framework use the file or folder in place instead of
		// copying it.
		Bundle b = ctx.installBundle("reference:" + location.toURI());
		if (classes != null)
			bundles.put(classes.getAbsolutePath(), b);
		return b;
	}

	/** e4.ui.css.core requires a bundle org.apache.batik.css exporting org.w3c.css.sac 1.3 */
	private static File sacStub(File dir) throws Exception
	{
		Manifest m = new Manifest();
		Attributes a = m.getMainAttributes();
		a.putValue("Manifest-Version", "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "org.apache.batik.css");
		a.putValue("Bundle-Version", "1.19.0");
		a.putValue("Export-Package", "org.w3c.css.sac;version=1.3.0,org.w3c.css.sac.helpers;version=1.3.0");
		File jar = new File(dir, "org.apache.batik.css.jar");
		// Closing the stream straight away writes a jar that holds only the manifest.
		new JarOutputStream(new FileOutputStream(jar), m).close();
		return jar;
	}

	/**
	 * Copies srcDir (e.g. the example/ folder) into a new project of the workspace, replacing a
	 * project of that name, and opens it. The folder's .project is used when it has one.
	 */
	public static IProject importProject(File srcDir, String name) throws Exception
	{
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProject project = ws.getRoot().getProject(name);
		// Deleting the old project with its content clears its folder before the copy.
		if (project.exists())
			project.delete(true, true, null);
		Path dest = ws.getRoot().getLocation().append(name).toFile().toPath();
		Path src = srcDir.toPath();
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = dest.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		IProjectDescription desc = ws.newProjectDescription(name);
		File dotProject = dest.resolve(".project").toFile();
		if (dotProject.isFile()) {
			// The loaded description keeps what the folder's .project declares but takes the given
			// name and a null location, so the project lives in the workspace folder that the
			// files were copied into.
			desc = ws.loadProjectDescription(new org.eclipse.core.runtime.Path(dotProject.getPath()));
			desc.setName(name);
			desc.setLocation(null);
		}
		project.create(desc, null);
		project.open(null);
		return project;
	}

	private static void delete(Path dir) throws Exception
	{
		if (Files.exists(dir))
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order lists children before their parent, so each directory is empty by
				// the time it is deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
	}

	/** Maps a class to the bundle installed from its class path location. */
	public static class Helper implements FrameworkUtilHelper
	{
		@Override
		public Optional<Bundle> getBundle(Class<?> classFromBundle)
		{
			try {
				// Classes are matched by the absolute path of their jar or classes folder; a class
				// with no code source throws here and gives an empty result.
				File from = new File(classFromBundle.getProtectionDomain().getCodeSource().getLocation().toURI());
				return Optional.ofNullable(bundles.get(from.getAbsolutePath()));
			} catch (Exception | Error e) {
				return Optional.empty();
			}
		}
	}
}
