/*
 * Checks that the embedded runtime leaves the fr.ac6.platform bundle active and its plug-in
 * instance set.
 */
package fr.ac6.platform.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import fr.ac6.platform.PlatformPlugin;

import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginStartTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		EclipseRuntime.start();
	}

	@Test
	public void pluginIsActive()
	{
		assertEquals(Bundle.ACTIVE, Platform.getBundle("fr.ac6.platform").getState());
		assertNotNull(PlatformPlugin.getDefault());
	}
}
