package fr.ac6.platform.core;

/**
 * The metadata folders of a platform project.
 */
public interface IPlatformConstants {

	public static final String PACKAGES_METADATA_LOCATION = "packages";

	public static final String KERNELS_METADATA_LOCATION = "kernels";

	public static final String ROOTFS_METADATA_LOCATION = "rootfs";
}
