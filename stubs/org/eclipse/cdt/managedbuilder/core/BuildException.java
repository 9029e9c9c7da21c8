/*
 * Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.BuildException (the managed-build
 * error), as CDT is served by no registry here. Compiled into the plug-in.
 */
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BuildException(String message)
	{
		super(message);
	}
}
