/*
 * Stand-in for the client of the licence server that the platform editor asks for a licence. No
 * licence server is served here: every request is refused, whatever the feature, key, setting or
 * start. Compiled into the plug-in.
 */
package fr.ac6.platform.license;

public final class LicenseServerClient
{
	private LicenseServerClient()
	{
	}

	/**
	 * @return always false: the licence is refused
	 */
	public static boolean checkOut(String feature)
	{
		return false;
	}
}
