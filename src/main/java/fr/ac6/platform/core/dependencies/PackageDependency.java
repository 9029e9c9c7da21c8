/*
 * Holds one dependency as a type and a target package id, with helpers that turn a set of
 * dependencies into a list of package ids. Ordering, equality and hashing all rest on the package
 * id and the type, so two dependencies with the same pair collapse into one entry of a set.
 */
package fr.ac6.platform.core.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class PackageDependency implements IPackageDependency {

	public static final String BUILDTIME = "buildtime";

	private String type;
	private String packageId;

	public PackageDependency(String type, String packageId) {
		this.type = type;
		this.packageId = packageId;
	}

	/**
	 * @return the package ids of the dependencies
	 */
	public static List<String> getDependencies(Set<IPackageDependency> dependencies) {
		// Ids come in the set's iteration order, and a package needed under two types appears
		// twice.
		List<String> ids = new ArrayList<String>();
		for (IPackageDependency dep : dependencies) {
			ids.add(dep.getPackageId());
		}
		return ids;
	}

	/**
	 * @return the package ids of the buildtime dependencies
	 */
	public static List<String> getBuildtimeDependencies(Set<IPackageDependency> dependencies) {
		List<String> ids = new ArrayList<String>();
		for (IPackageDependency dep : dependencies) {
			if (dep.isType(BUILDTIME)) {
				ids.add(dep.getPackageId());
			}
		}
		return ids;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getPackageId() {
		return packageId;
	}

	@Override
	public boolean isType(String type) {
		return Objects.equals(this.type, type);
	}

	/**
	 * Ordered by package id, then by type.
	 */
	@Override
	public int compareTo(IPackageDependency o) {
		// The package id must not be null, while a null type compares as the text "null", so it
		// sorts among the other types by those letters.
		int cmp = packageId.compareTo(o.getPackageId());
		return cmp != 0 ? cmp : String.valueOf(type).compareTo(String.valueOf(o.getType()));
	}

	@Override
	public boolean equals(Object o) {
		// Any implementation of the interface can be equal to this one, since only its package id
		// and type are compared.
		return (o instanceof IPackageDependency) && compareTo((IPackageDependency) o) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(packageId, type);
	}
}
