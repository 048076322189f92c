/*
 * Reports whether formula compilation is available, limited, or multi-scope.
 */
package com.galbevel.jira.plugin.betterexcel.renderer;

public interface FormulaCompiler {

    boolean isCompilable();

    boolean isCompilableWithLimitations();

    boolean isMultipleCompilerScopeSupported();
}
