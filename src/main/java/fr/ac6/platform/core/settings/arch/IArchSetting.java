/*
 * Holds templates of tool options, each the architecture options followed by one tool's options,
 * written as ${...} references for VariablesHelper to expand.
 */
package fr.ac6.platform.core.settings.arch;

import fr.ac6.platform.core.settings.VariablesHelper;

/**
 * The options given to each tool: the architecture options followed by the tool's own ones.
 */
public interface IArchSetting {

	/**
	 * With arch_options "-mcpu=x" and gcc_options "-O2", evalValue turns this into "-mcpu=x -O2";
	 * a name missing from the map stays as its reference.
	 */
	public static final String ARCH_GCC_OPTIONS_VALUE = VariablesHelper.getEvalVarName("arch_options") + " "
			+ VariablesHelper.getEvalVarName("gcc_options");

	public static final String ARCH_GPP_OPTIONS_VALUE = VariablesHelper.getEvalVarName("arch_options") + " "
			+ VariablesHelper.getEvalVarName("gPP_options");

	public static final String ARCH_LD_OPTIONS_VALUE = VariablesHelper.getEvalVarName("arch_options") + " "
			+ VariablesHelper.getEvalVarName("ld_options");

	public static final String ARCH_AS_OPTIONS_VALUE = VariablesHelper.getEvalVarName("arch_options") + " "
			+ VariablesHelper.getEvalVarName("as_options");
}
