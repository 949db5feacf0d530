package com.zalnoren.eclipse.mprm.logic;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Resolves various variables.
 */
public final class VariableManager {
    /**
     * Name of the variable that will represent the root of the current project's directory.
     */
    public static final String VAR_NAME_WORKSPACE_LOC = "workspace_loc"; //$NON-NLS-1$

    /**
     * Extracts a specific variable from a given path string and produces a {@link VariablePath} instance.
     * 
     * @param pathStr the path string that contains the variable that must be performed substitution
     * @param varName the variable to extract
     * 
     * @return the {@link VariablePath} instance containing the path string with the variable replaced with the corresponding 
     *         text fragment or <code>null</code> if there is no any variables available for the substitution.
     * 
     * @throws CoreException if execution of the string variable manager fails
     */
    public static VariablePath performVariableSubstitution(String pathStr, String varName) throws CoreException {
        IStringVariableManager stringVariableManager = getStringVariableManager();
        if (stringVariableManager == null) {
            return null;
        }
        
        // The expression has the form "${varName}".
        String varExpression = stringVariableManager.generateVariableExpression(varName, null);
        IStringVariable[] stringVariables = stringVariableManager.getVariables();
        if (stringVariables == null) {
            return null;
        }

        String varValue = null;
        // Only the first variable with a matching name is used. Dynamic variables are evaluated
        // with a null argument, and other variable kinds leave the value null.
        for (int i = 0; i < stringVariables.length; i++) {
            if (!stringVariables[i].getName().equals(varName)) {
                continue;
            }

            if (stringVariables[i] instanceof IDynamicVariable) {
                varValue = ((IDynamicVariable)stringVariables[i]).getValue(null);
            } else if (stringVariables[i] instanceof IValueVariable) {
                varValue = ((IValueVariable)stringVariables[i]).getValue();
            }
            
            break;
        }
        
        // If the variable is missing or has no value, the result is a VariablePath holding a null
        // expression path, not null.
        return new VariablePath(replaceVarValueWithVarExpr(pathStr, varValue, varExpression));
    }

    /**
     * This method replaces the <code>varValue</code> found in <code>string</code> with <code>varExpression</code>.
     * 
     * @param string the {@link String} to search in for variable value
     * @param varValue the variable value to replace with the specified expression
     * @param varExpression the expression to put in place of the variable value
     * 
     * @return a new {@link String} containing the changes or <code>null</code> if one of the arguments is <code>null</code>
     */
    private static String replaceVarValueWithVarExpr(String string, String varValue, String varExpression) {
        if ((varValue == null) || (string == null) || (varExpression == null)) {
            return null;
        }

        // A string equal to the whole value becomes the bare expression.
        if (varValue.equals(string)) {
            return varExpression;
        }
        
        StringBuffer result = new StringBuffer(string);
        
        // Every occurrence is replaced by plain substring match, not by path segment. Searching
        // resumes after the inserted expression, so it is never rescanned. E.g. "/ws/a" with value
        // "/ws" becomes "${workspace_loc}/a". An empty value is found nowhere.
        int currentIndex = varValue.length() == 0 ? -1 : result.indexOf(varValue);
        while (-1 != currentIndex) {
            result.delete(currentIndex, currentIndex + varValue.length());
            result.insert(currentIndex, varExpression);
            
            currentIndex = result.indexOf(varValue, currentIndex + varExpression.length());
        }
        
        return result.toString();
    }

    /**
     * Gets a string variable object used to resolve variables.
     * 
     * @return a string variable manager used to resolve variables.
     */
    private static IStringVariableManager getStringVariableManager() {
        return VariablesPlugin.getDefault().getStringVariableManager();
    }
    
    private VariableManager() {}
}
