/*
 * Turns package, kernel and rootfs definitions stored in a project into IPlatformPackage objects,
 * using the factory of each registered package type, and keeps one shared instance that caches the
 * packages of the project last passed to getPlatform. Instance lookups by name or id, saving of
 * the whole platform and compiler resolution search that cached list, while the static helpers
 * parse the definitions again on every call and return new lists. The type id string of a package
 * sends saving, erasing and metadata folder lookup to the kernel, rootfs or generic package
 * variant. getPlatform must run first: until then the cache is empty and the instance kernel and
 * rootfs lists are empty. Dependency helpers match the package ids in dependency lists to find
 * what a package needs and which packages need it.
 */
package fr.ac6.platform.core;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.packages.IPlatformPackageType;
import fr.ac6.platform.core.settings.VariablesHelper;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.definitions.IPlatformPackageFactory;
import fr.ac6.platform.definitions.IPlatformProject;
import fr.ac6.platform.parsers.PackageDefinitionParser;
import fr.ac6.platform.parsers.PlatformDefinitionParser;
import fr.ac6.platform.ui.PlatformUIMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.xml.sax.SAXException;

public class PlatformManager {
	/**
	 * Shared instance, created on the first getDefault call; static helpers such as
	 * removeDependencyOn and reloadPackage reach the cache through it.
	 */
	private static PlatformManager manager = null;
	/**
	 * Type ids compared with equals against getTypeId in the isXxxPackage predicates below; a
	 * package is of a kind only if its type id matches exactly.
	 */
	private static String KERNEL_PROJECTTYPE = "fr.ac6.platform.c.kernel";
	private static String MODULE_PROJECTTYPE = "fr.ac6.platform.c.module";
	private static String ROOTFS_PROJECTTYPE = "fr.ac6.platform.rootfs";
	private static String LABEL_PROJECTTYPE = "fr.ac6.platform.label";
	private static String PREBUILT_PROJECTTYPE = "fr.ac6.platform.prebuilt";
	private static String TOOLSET_PROJECTTYPE = "fr.ac6.platform.toolset";
	private static String COMPILER_PROJECTTYPE = "fr.ac6.platform.compiler";
	
	/**
	 * Project last passed to getPlatform; the no-argument getListKernels, getListRootfs and
	 * getLastRootfsSelected read their data from it, and it stays null until getPlatform runs.
	 */
	private IProject lastProject;
	/**
	 * Cached packages of lastProject, replaced as a whole by getPlatform; the instance lookups,
	 * addPackage, removePackage, saveFullPlatform and compiler resolution search only this list,
	 * never kernels or rootfs.
	 */
	ArrayList<IPlatformPackage> listPackages = new ArrayList<>(); 
	private IPlatformPackage lastRootfsSelected;
	
	private PlatformManager() {
		lastProject = null;
	}
	
	/**
	 * Returns the shared instance, creating it on the first call; the same instance and its cache
	 * are then returned for every later call.
	 */
	public static PlatformManager getDefault() {
		if (manager == null) {
			manager = new PlatformManager();
		}
		return manager;
	}

	/**
	 * Returns the cached list itself, so a caller that adds to or removes from it changes what
	 * every instance lookup sees.
	 */
	public ArrayList<IPlatformPackage> getListPackages() {
		return listPackages;
	}

	/**
	 * Replaces the reference only; a list a caller obtained earlier from getListPackages is no
	 * longer the cache afterwards.
	 */
	public void setListPackages(ArrayList<IPlatformPackage> listPackages) {
		this.listPackages = listPackages;
	}

	/**
	 * Parses definitions found in the given folders; a null parser result gives an empty list, and
	 * raw packages whose type id has no registered type are dropped during conversion.
	 */
	public static ArrayList<IPlatformPackage> getListPackages(File[] srcFolders) {
		ArrayList<IPlatformPackage> listPackages = new ArrayList<IPlatformPackage>();
		ArrayList<RawPlatformPackage> rawPkgsList = PackageDefinitionParser.parsePackageDefinitions(srcFolders);
		
		if (rawPkgsList != null) {
			listPackages = convertIntoPlatformPackage(rawPkgsList);
		}
		return listPackages;
	}
	
	/**
	 * Reads the project's package definitions anew on each call and does not touch the cache; a
	 * null project or a null parser result gives an empty list.
	 */
	public static ArrayList<IPlatformPackage> getListPackages(IProject project) {
		ArrayList<IPlatformPackage> listPackages = new ArrayList<IPlatformPackage>();
		
		if (project != null) {
			ArrayList<RawPlatformPackage> rawPkgsList = PackageDefinitionParser.parsePackages(project);
			
			if (rawPkgsList != null) {
				listPackages = convertIntoPlatformPackage(rawPkgsList);
			}
		}
		
		return listPackages;
	}

	/**
	 * Same steps as the package variant, but reads kernel definitions only.
	 */
	public static ArrayList<IPlatformPackage> getListKernels(IProject project) {
		ArrayList<IPlatformPackage> listKernels = new ArrayList<IPlatformPackage>();
		
		if (project != null) {
			ArrayList<RawPlatformPackage> rawPkgsList = PackageDefinitionParser.parseKernels(project);
			
			if (rawPkgsList != null) {
				listKernels = convertIntoPlatformPackage(rawPkgsList);
			}
		}
		return listKernels;
	}
	
	/**
	 * Same steps as the package variant, but reads rootfs definitions only.
	 */
	public static ArrayList<IPlatformPackage> getListRootfs(IProject project) {
		ArrayList<IPlatformPackage> listRootfs = new ArrayList<IPlatformPackage>();
		
		if (project != null) {
			ArrayList<RawPlatformPackage> rawPkgsList = PackageDefinitionParser.parseRootfs(project);
			
			if (rawPkgsList != null) {
				listRootfs = convertIntoPlatformPackage(rawPkgsList);
			}
		}
		return listRootfs;
	}
	
	/**
	 * Delegates to the static variant with lastProject, so each call parses the kernels again;
	 * before getPlatform it returns an empty list.
	 */
	public ArrayList<IPlatformPackage> getListKernels() {
		if (lastProject != null) {
			return getListKernels(lastProject);
		}
		else {
			return new ArrayList<IPlatformPackage>();
		}
	}
	
	public ArrayList<IPlatformPackage> getListRootfs() {
		if (lastProject != null) {
			return getListRootfs(lastProject);
		}
		else {
			return new ArrayList<IPlatformPackage>();
		}
	}
	/**
	 * Merges the cached packages with rootfs and kernels freshly parsed from lastProject; the
	 * HashSet keeps no order and drops entries that equals reports as duplicates.
	 */
	public Set<IPlatformPackage> getAllPackages() {
		Set<IPlatformPackage> listPackages = new HashSet<>();
		
		for( IPlatformPackage pkg : getListPackages()) {
			listPackages.add(pkg);
		}
		
		for( IPlatformPackage pkg : getListRootfs()) {
			listPackages.add(pkg);
		}
		for( IPlatformPackage pkg : getListKernels()) {
			listPackages.add(pkg);
		}
		return listPackages;
	}

	/**
	 * Delegates through the platform's IProject, so platform must not be null.
	 */
	public static Set<IPlatformPackage> getAllPackages(PlatformProject platform) {
		return getAllPackages(platform.getIProject()); 
	}
	/**
	 * Each call parses packages, rootfs and kernels again, so the set holds the converted objects,
	 * not the instances in the cache.
	 */
	public static Set<IPlatformPackage> getAllPackages(IProject project) {
		Set<IPlatformPackage> listPackages = new HashSet<>();
		
		for( IPlatformPackage pkg : getListPackages(project)) {
			listPackages.add(pkg);
		}
		
		for( IPlatformPackage pkg : getListRootfs(project)) {
			listPackages.add(pkg);
		}
		for( IPlatformPackage pkg : getListKernels(project)) {
			listPackages.add(pkg);
		}
		return listPackages;
	}

	/**
	 * Appends to the cache with no duplicate check; a second package with the same id is kept
	 * beside the first, and getPackageFromId finds the earlier one.
	 */
	public void addPackage(IPlatformPackage pkg) {
		getListPackages().add(pkg);
	}

	/**
	 * The id goes into the platform definition first, then the package joins the cache.
	 */
	public void addPackage(PlatformProject platform, IPlatformPackage pkg) {
		/** add pkg id in platform definition */
		platform.addPackage(pkg.getId());
		addPackage(pkg);
	}

	/**
	 * Order matters: the id leaves the definition, the entry is erased on disk according to its
	 * type, then the cached entry is removed by equals; an erase failure shows a dialog but the
	 * removal still goes on.
	 */
	public void removePackage(PlatformProject platform, IPlatformPackage pkg) {
		/** remove pkg id from platform definition */
		platform.removePackage(pkg.getId());
		eraseEntry(platform, pkg);
		getListPackages().remove(pkg);
	}
	
	/**
	 * Matches by name against the cache only, so kernels and rootfs are never reported here.
	 */
	public boolean packageAlreadyExists(String pkgname) {
		IPlatformPackage pkg = getPackageFromName(pkgname);
		
		if (pkg != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Computes over packages parsed from the platform's project, so the returned objects are not
	 * the cached instances.
	 */
	public static Set<IPlatformPackage> getListDependencies(PlatformProject platform, IPlatformPackage pkg) {
		return getListDependencies(getAllPackages(platform), pkg);
	}
	
	/**
	 * Collects the transitive dependencies of pkg: each dependency id is matched against the first
	 * package in listPackages with that id, and that package's own dependencies are added
	 * recursively. A dependency id with no match is silently skipped; the set merges packages
	 * reached by several paths. Below pkg, pkg itself is no longer matched, so a cycle ends.
	 */
	public static Set<IPlatformPackage> getListDependencies(Set<IPlatformPackage> listPackages, IPlatformPackage pkg) {
		Set<IPlatformPackage> listDependencies = new HashSet<>();
		Set<IPlatformPackage> listOthers = new HashSet<>(listPackages);
		listOthers.remove(pkg);
		
		for (IPackageDependency dep : pkg.getDependencies()) {
			// Example: A depends on B and B on C; this call adds B, the recursive call over the
			// set without A adds C, so the result is {B, C}.
			for (IPlatformPackage cPkg : listPackages) {
				if ((dep.getPackageId().equals(cPkg.getId()))) {
					listDependencies.add(cPkg);
					listDependencies.addAll(getListDependencies(listOthers, cPkg));
					// Only the first package whose id matches is taken; the set has no order, so
					// with two packages of one id either may be the one picked.
					break;
				}
			}
		}
		
		return listDependencies;
	}
	
	/**
	 * Collects each package of the project whose dependency list names pkg's id; break stops
	 * scanning a package once it is known to depend on pkg.
	 */
	public static Set<IPlatformPackage> getListDependants(PlatformProject platform, IPlatformPackage pkg) {
		Set<IPlatformPackage> listDependants = new HashSet<>();
		
		for (IPlatformPackage cPkg : getAllPackages(platform)) {
			for (IPackageDependency dep : cPkg.getDependencies()) {
				if ((dep.getPackageId().equals(pkg.getId()))) {
					listDependants.add(cPkg);
					break;
				}	
			}
		}
		
		return listDependants;
	}
	
	/**
	 * For each dependant, only the first dependency entry naming pkg's id is removed, then the
	 * dependant is written back through saveEntry.
	 */
	public static void removeDependencyOn(PlatformProject platform, IPlatformPackage pkg) {
		
		for (IPlatformPackage cPkg : getListDependants(platform, pkg)) {
			Iterator<IPackageDependency> it = cPkg.getDependencies().iterator();
			IPackageDependency depToRemove = null;
			
			// On leaving the loop, depToRemove holds the matching entry, or null because each
			// non-matching entry resets it.
			while (it.hasNext()) {
				depToRemove = it.next();
				if (depToRemove.getPackageId().equals(pkg.getId())) {
					break;
				}
				depToRemove = null;
			}
			if (depToRemove != null) {
				cPkg.removeDependency(depToRemove);
				// The cached dependant loses it too, and the dependant is saved
				IPlatformPackage cachedPkg = getDefault().getPackageFromId(cPkg.getId());
				// The identity check skips a second removal when the cache already holds this very
				// object.
				if (cachedPkg != null && cachedPkg != cPkg) {
					cachedPkg.removeDependency(depToRemove);
				}
				saveEntry(platform, cPkg);
			}
		}
	}
	
	/**
	 * Builds the id as name, underscore, version, dash, revision: "foo", "1.2", "3" give
	 * "foo_1.2-3", then searches the cache by that id.
	 */
	public boolean packageAlreadyExists(String pkgname, String version, String rev) {
		IPlatformPackage pkg = getPackageFromId(pkgname + "_" + version + "-" + rev);
		
		if (pkg != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares with equals against every package parsed from the project, kernels and rootfs
	 * included.
	 */
	public static boolean packageAlreadyExists(PlatformProject platform, IPlatformPackage cpkg) {
		for (IPlatformPackage pkg : getAllPackages(platform)) {
			if (pkg.equals(cpkg)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * First cached package with this exact name, or null when none matches.
	 */
	public IPlatformPackage getPackageFromName(String packageName) {
		for (IPlatformPackage pkg: getListPackages()) {
			if (pkg.getName().equals(packageName)) {
				return pkg;
			}
		}
		return null;
	}
	/**
	 * First cached package with this exact id, or null; a null id matches nothing and returns
	 * null.
	 */
	public IPlatformPackage getPackageFromId(String packageId) {
		for (IPlatformPackage pkg: getListPackages()) {
			if (pkg.getId().equals(packageId)) {
				return pkg;
			}
		}
		return null;
	}
	
	/**
	 * Searches the cache first, then the rootfs and kernels parsed from the given project; the
	 * first match wins in that order, and the cache may hold another project's packages.
	 */
	public IPlatformPackage getPlatformPackageFromName(IPlatformProject project, String packageName) {
		for (IPlatformPackage pkg: getListPackages()) {
			if (pkg.getName().equals(packageName)) {
				return pkg;
			}
		}
		
		/** Not in listPackages => maybe in list rootfs */
		for (IPlatformPackage pkg: getListRootfs(project.getIProject())) {
			if (pkg.getName().equals(packageName)) {
				return pkg;
			}
		}
		
		/** Not in rootfs list => maybe in kernel list */
		for (IPlatformPackage pkg: getListKernels(project.getIProject())) {
			if (pkg.getName().equals(packageName)) {
				return pkg;
			}
		}
		return null;
	}
	/**
	 * Unlike the name lookup, the first step searches packages parsed from the project rather than
	 * the cache, then rootfs, then kernels.
	 */
	public IPlatformPackage getPlatformPackageFromId(IPlatformProject project, String packageId) {
		/** check in packages list */
		for (IPlatformPackage pkg: getListPackages(project.getIProject())) {
			if (pkg.getId().equals(packageId)) {
				return pkg;
			}
		}
		
		/** Not in listPackages => maybe in list rootfs */
		for (IPlatformPackage pkg: getListRootfs(project.getIProject())) {
			if (pkg.getId().equals(packageId)) {
				return pkg;
			}
		}
		
		/** Not in rootfs list => maybe in kernel list */
		for (IPlatformPackage pkg: getListKernels(project.getIProject())) {
			if (pkg.getId().equals(packageId)) {
				return pkg;
			}
		}
		return null;
	}
	
	/**
	 * Records project as lastProject and re-reads its packages into the cache; if the parser
	 * returns null the previous cache stays in place, whichever project it came from.
	 */
	public PlatformProject getPlatform(IProject project) {
		if ((lastProject == null) || (!lastProject.equals(project))) {
			lastProject = project;
		}
		
		ArrayList<RawPlatformPackage> rawPkgsList = PackageDefinitionParser.parsePackages(project);
		if (rawPkgsList != null) {
			setListPackages(convertIntoPlatformPackage(rawPkgsList));
		}
		// The graphs are joined, so that a package's build reaches the tasks of the packages it needs:
		// through its saved edges, else through the default ones
		for (IPlatformPackage pkg : getListPackages()) {
			// Each package's graph is joined against the whole cached list; a false result falls
			// back to the default dependency.
			if (!pkg.getBuildStepsGraph().joinExternalTasks(getListPackages())) {
				pkg.applyDefaultDependency();
			}
		}
		
		// The platform definition is parsed after the cache is set, and its result is returned as
		// is.
		return PlatformDefinitionParser.parse(project);
	}

	/**
	 * When nothing is chosen and lastProject has exactly one rootfs, that one is remembered and
	 * returned; with none or several it stays null until setLastRootfsSelected. getListRootfs
	 * never returns null, so that check always passes.
	 */
	public IPlatformPackage getLastRootfsSelected() {
		if ((lastRootfsSelected == null) &&
			 (getListRootfs() != null) &&
			 (getListRootfs().size() == 1)) {
			lastRootfsSelected = getListRootfs().get(0);
		}
		return lastRootfsSelected;
	}

	public void setLastRootfsSelected(IPlatformPackage lastRootfsSelected) {
		this.lastRootfsSelected = lastRootfsSelected;
	}
	
	/**
	 * Entries whose type id has no registered type convert to null and are left out, so the result
	 * may be shorter than the input.
	 */
	private static ArrayList<IPlatformPackage> convertIntoPlatformPackage(ArrayList<RawPlatformPackage> rawPkgsList) {
		ArrayList<IPlatformPackage> listPackages = new ArrayList<IPlatformPackage>();
		
		for (RawPlatformPackage rawPkg : rawPkgsList) {
			IPlatformPackage pkg = convertIntoPlatformPackage(rawPkg);
			if (pkg != null) {
				listPackages.add(pkg);
			}
		}
		return listPackages;
	}
	
	/**
	 * The type is looked up by the raw type id in the PlatformCore registry, and its factory
	 * builds the package; an unknown type gives null.
	 */
	private static IPlatformPackage convertIntoPlatformPackage(RawPlatformPackage rawPkg) {
		IPlatformPackageType pkgType = PlatformCore.getDefault().getPlatformPackageType(rawPkg.getTypeId());
		if (pkgType != null) {
			IPlatformPackageFactory factory = pkgType.getFactory();
			return factory.convertIntoPlatformPackage(rawPkg);
		}
		return null;
	}
	
	public void updatePlatform() {
	
	}

	public void saveFullPlatform(PlatformProject platform) {
		// The platform definition is written first, then each package it lists, resolved by id in
		// the cached package list. Ids found elsewhere, such as kernels and rootfs, are skipped.
		PlatformDefinitionParser.write(platform);
		
		for (String pkgId : platform.getListPackages()) {
			IPlatformPackage pkg = getPackageFromId(pkgId);
			if (pkg != null) {
				saveEntry(platform, pkg);
			}
		}
	}

	/**
	 * Writes the platform definition only; package, kernel and rootfs entries on disk stay as they
	 * are.
	 */
	public void saveOnlyPlatform(PlatformProject platform) {
		PlatformDefinitionParser.write(platform);
	}

	/**
	 * Kernel is tested first, then rootfs; every other type, modules, toolsets and compilers
	 * included, goes through the generic package writer.
	 */
	public static void saveEntry(PlatformProject platform, IPlatformPackage pkg) {
		if (isKernelPackage(pkg)) {
			saveKernel(platform, pkg);
		}
		else if (isRootfsPackage(pkg)) {
			saveRootfs(platform, pkg);
		}
		else {
			savePackage(platform, pkg);
		}
	}
	
	public static void savePackage(PlatformProject platform, IPlatformPackage pkg) {
		PackageDefinitionParser.writePackage(platform.getIProject(), pkg);
	}

	public static void saveKernel(PlatformProject platform, IPlatformPackage pkg) {
		PackageDefinitionParser.writeKernel(platform.getIProject(), pkg);
	}

	public static void saveRootfs(PlatformProject platform, IPlatformPackage pkg) {
		PackageDefinitionParser.writeRootfs(platform.getIProject(), pkg);
	}

	/**
	 * Reassigning pkg does not affect the caller's reference, which still points to the old
	 * object. Parser exceptions are only printed, leaving the cache unchanged.
	 */
	public static void reloadPackage(PlatformProject platform, IPlatformPackage pkg) {
		try {
			RawPlatformPackage rawPkg = PackageDefinitionParser.parsePackage(platform.getIProject(), pkg.getId());
			if (rawPkg != null) {
				pkg = convertIntoPlatformPackage(rawPkg);
				// The cached package is replaced by the one read again
				int index = getDefault().getListPackages().indexOf(pkg);
				if (index >= 0) {
					getDefault().getListPackages().set(index, pkg);
				}
				// and its graph joined as getPlatform joins them
				if (!pkg.getBuildStepsGraph().joinExternalTasks(getDefault().getListPackages())) {
					pkg.applyDefaultDependency();
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same type routing as saveEntry, applied to deletion on disk.
	 */
	public static void eraseEntry(PlatformProject platform, IPlatformPackage pkg) {
		if (isKernelPackage(pkg)) {
			eraseKernel(platform, pkg);
		}
		else if (isRootfsPackage(pkg)) {
			eraseRootfs(platform, pkg);
		}
		else {
			erasePackage(platform, pkg);
		}
	}
	
	/**
	 * An IOException shows an error dialog and prints the trace without being rethrown, so callers
	 * such as removePackage carry on.
	 */
	public static void erasePackage(PlatformProject platform, IPlatformPackage pkg) {
		try {
			PackageDefinitionParser.erasePackage(platform.getIProject(), pkg);
		} catch (IOException e) {
			
			PlatformPlugin.errorDialog(PlatformUIMessages.PlatformEditor_RemovePackage_error_title,
					PlatformUIMessages.PlatformEditor_RemovePackage_error_message_failed, e);
			e.printStackTrace();
		}
	}

	public static void eraseKernel(PlatformProject platform, IPlatformPackage pkg) {
		try {
			PackageDefinitionParser.eraseKernel(platform.getIProject(), pkg);
		} catch (IOException e) {
			PlatformPlugin.errorDialog(PlatformUIMessages.PlatformEditor_RemovePackage_error_title,
					PlatformUIMessages.PlatformEditor_RemovePackage_error_message_failed, e);
			e.printStackTrace();
		}
	}

	public static void eraseRootfs(PlatformProject platform, IPlatformPackage pkg) {
		try {
			PackageDefinitionParser.eraseRootfs(platform.getIProject(), pkg);
		} catch (IOException e) {
			PlatformPlugin.errorDialog(PlatformUIMessages.PlatformEditor_RemovePackage_error_title,
					PlatformUIMessages.PlatformEditor_RemovePackage_error_message_failed, e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the on-disk metadata directory matching the package's kind; a null package gives
	 * null.
	 */
	public static File getMetadataFolder(PlatformProject platform, IPlatformPackage pkg) {
		if (pkg != null) {
			if (isRootfsPackage(pkg)) {
				return getRootfsFolder(platform, pkg.getId());
			}
			else if (isKernelPackage(pkg)) {
				return getKernelFolder(platform, pkg.getId());
			}
			else {
				return getPackageFolder(platform, pkg.getId());
			}
		}
		return null;
	}
	/**
	 * Same routing as getMetadataFolder, but returns a workspace folder handle.
	 */
	public static IFolder getMetadataIFolder(PlatformProject platform, IPlatformPackage pkg) {
		if (pkg != null) {
			if (isRootfsPackage(pkg)) {
				return getRootfsIFolder(platform, pkg.getId());
			}
			else if (isKernelPackage(pkg)) {
				return getKernelIFolder(platform, pkg.getId());
			}
			else {
				return getPackageIFolder(platform, pkg.getId());
			}
		}
		return null;
	}
	
	/**
	 * Lists the packages metadata directory on disk and returns the subdirectory whose name equals
	 * the id exactly; a null or empty id, a missing directory or no match gives null.
	 */
	public static File getPackageFolder(PlatformProject platform, String pkgid) {
		if ((pkgid != null) && (!pkgid.isEmpty())) {
			IFolder pkgsFolder = platform.getIProject().getFolder(IPlatformConstants.PACKAGES_METADATA_LOCATION);
			
			File pkgsDir = new File(pkgsFolder.getLocationURI());
			if (pkgsDir.exists()) {
				for (File pkgFolder: pkgsDir.listFiles()) {
					if ((pkgFolder.getName().equals(pkgid)) && (pkgFolder.isDirectory())) {
						return pkgFolder;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a handle whenever the parent folder exists, even if no folder for this id has been
	 * created.
	 */
	public static IFolder getPackageIFolder(PlatformProject platform, String pkgid) {
		if ((pkgid != null) && (!pkgid.isEmpty())) {
			IFolder pkgsFolder = platform.getIProject().getFolder(IPlatformConstants.PACKAGES_METADATA_LOCATION);
			
			if (pkgsFolder.exists()) {
				return pkgsFolder.getFolder(pkgid);
			}
		}
		return null;
	}
	
	/**
	 * Same lookup as getPackageFolder, but under the kernels metadata location.
	 */
	public static File getKernelFolder(PlatformProject platform, String pkgid) {
		if ((pkgid != null) && (!pkgid.isEmpty())) {
			IFolder pkgsFolder = platform.getIProject().getFolder(IPlatformConstants.KERNELS_METADATA_LOCATION);
			
			File pkgsDir = new File(pkgsFolder.getLocationURI());
			if (pkgsDir.exists()) {
				for (File pkgFolder: pkgsDir.listFiles()) {
					if ((pkgFolder.getName().equals(pkgid)) && (pkgFolder.isDirectory())) {
						return pkgFolder;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same as getPackageIFolder, but under the kernels metadata location.
	 */
	public static IFolder getKernelIFolder(PlatformProject platform, String pkgid) {
		if ((pkgid != null) && (!pkgid.isEmpty())) {
			IFolder pkgsFolder = platform.getIProject().getFolder(IPlatformConstants.KERNELS_METADATA_LOCATION);
			
			if (pkgsFolder.exists()) {
				return pkgsFolder.getFolder(pkgid);
			}
		}
		return null;
	}
	/**
	 * Same lookup as getPackageFolder, but under the rootfs metadata location.
	 */
	public static File getRootfsFolder(PlatformProject platform, String pkgid) {
		if ((pkgid != null) && (!pkgid.isEmpty())) {
			IFolder pkgsFolder = platform.getIProject().getFolder(IPlatformConstants.ROOTFS_METADATA_LOCATION);
			
			File pkgsDir = new File(pkgsFolder.getLocationURI());
			if (pkgsDir.exists()) {
				for (File pkgFolder: pkgsDir.listFiles()) {
					if ((pkgFolder.getName().equals(pkgid)) && (pkgFolder.isDirectory())) {
						return pkgFolder;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same as getPackageIFolder, but under the rootfs metadata location.
	 */
	public static IFolder getRootfsIFolder(PlatformProject platform, String pkgid) {
		if ((pkgid != null) && (!pkgid.isEmpty())) {
			IFolder pkgsFolder = platform.getIProject().getFolder(IPlatformConstants.ROOTFS_METADATA_LOCATION);
			
			if (pkgsFolder.exists()) {
				return pkgsFolder.getFolder(pkgid);
			}
		}
		return null;
	}
	
	public static boolean isKernelPackage(IPlatformPackage pkg) {
		return pkg.getTypeId().equals(KERNEL_PROJECTTYPE);
	}
	public static boolean isModulePackage(IPlatformPackage pkg) {
		return pkg.getTypeId().equals(MODULE_PROJECTTYPE);
	}
	public static boolean isRootfsPackage(IPlatformPackage pkg) {
		return pkg.getTypeId().equals(ROOTFS_PROJECTTYPE);
	}
	public static boolean isCompilerPackage(IPlatformPackage pkg) {
		return pkg.getTypeId().equals(COMPILER_PROJECTTYPE);
	}
	public static boolean isToolsetPackage(IPlatformPackage pkg) {
		return pkg.getTypeId().equals(TOOLSET_PROJECTTYPE);
	}
	public static boolean isPrebuiltPackage(IPlatformPackage pkg) {
		return pkg.getTypeId().equals(PREBUILT_PROJECTTYPE);
	}
	public static boolean isLabelPackage(IPlatformPackage pkg) {
		return pkg.getTypeId().equals(LABEL_PROJECTTYPE);
	}
	/**
	 * Only label packages count as having no sources.
	 */
	public static boolean isNoSrcPackage(IPlatformPackage pkg) {
		return (isLabelPackage(pkg));
	}
	/**
	 * Prebuilt, toolset, compiler, label and rootfs types count as binary; kernels, modules and
	 * any other type do not.
	 */
	public static boolean isBinaryPackage(IPlatformPackage pkg) {
		if ((isPrebuiltPackage(pkg)) || (isToolsetPackage(pkg)) || (isCompilerPackage(pkg)) ||
				(isLabelPackage(pkg)) || (isRootfsPackage(pkg))) {
			return true;
		}
		return false;
	}

	/**
	 * get the location of the target compiler for this package
	 */
	public String getTargetCompilerLoc(PlatformProject platform, IPlatformPackage pkg) {
		
		// Native and binary packages get no target compiler, so null is returned for them.
		if ((!pkg.isNative()) && (!isBinaryPackage(pkg))) {
			/** check compiler package */
			IPlatformPackage compilerPkg = getArchCompilerPackage(platform, pkg);
			
			// Without a compiler package the host's tools are used.
			if (compilerPkg == null) {
				return null;
			}
			// A compiler package gives its location directly; a toolset gives the location of its
			// first dependency that resolves in the cache to a compiler package.
			if (isCompilerPackage(compilerPkg)) {
				return getCompilerLoc(compilerPkg);
			}
			else if (isToolsetPackage(compilerPkg)) {
				// Dependencies are resolved against the cache only; a toolset with no resolvable
				// compiler dependency leads to null.
				for (IPackageDependency dep : compilerPkg.getDependencies()) {
					IPlatformPackage depPkg = getPackageFromId(dep.getPackageId());
					if (depPkg != null && isCompilerPackage(depPkg)) {
						return getCompilerLoc(depPkg);
					}
				}
			}
		}
		return null;
	}

	/**
	 * get the location of the target compiler for this package
	 */
	public String getTargetCompilerAbsolutePath(PlatformProject platform, IPlatformPackage pkg) {
		
		// Resolves the compiler package and its location by the same steps as
		// getTargetCompilerLoc.
		if ((!pkg.isNative()) && (!isBinaryPackage(pkg))) {
			IPlatformPackage compilerPkg = getArchCompilerPackage(platform, pkg);
			
			if (compilerPkg == null) {
				return null;
			}
			if (isCompilerPackage(compilerPkg)) {
				return getCompilerLoc(compilerPkg);
			}
			else if (isToolsetPackage(compilerPkg)) {
				for (IPackageDependency dep : compilerPkg.getDependencies()) {
					IPlatformPackage depPkg = getPackageFromId(dep.getPackageId());
					if (depPkg != null && isCompilerPackage(depPkg)) {
						return getCompilerLoc(depPkg);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads the compiler package id from the target arch configuration; kernels and modules use
	 * the kernel compiler setting instead. The id is resolved in the cache, so an unknown or
	 * absent id gives null.
	 */
	public IPlatformPackage getArchCompilerPackage(PlatformProject platform, IPlatformPackage pkg) {
		/** check compiler package */
		String archConfig = "fr.ac6.platform.arch.target.settings";
		String compilerPkgId = platform.getConfiguration(archConfig).getSettingStore().getValue("package_compiler_package");
		if ((isKernelPackage(pkg)) || (isModulePackage(pkg))) {
			compilerPkgId = platform.getConfiguration(archConfig).getSettingStore().getValue("kernel_compiler_package");
		}
		return getPackageFromId(compilerPkgId);
	}

	private String getCompilerLoc(IPlatformPackage compilerPkg) {
		// Evaluates the compiler_loc variable with both the package's dynamic and static setting
		// stores.
		return VariablesHelper.evalValue("${compiler_loc}", compilerPkg.getDynamicSettingStore(), compilerPkg.getSettingStore());
	}
}
