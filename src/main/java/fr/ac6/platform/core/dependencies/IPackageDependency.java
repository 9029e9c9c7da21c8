package fr.ac6.platform.core.dependencies;

/**
 * A dependency of a package on another package id, of a type such as "buildtime" or "runtime".
 */
public interface IPackageDependency extends Comparable<IPackageDependency> {

	public String getType();

	public String getPackageId();

	public boolean isType(String type);
}
