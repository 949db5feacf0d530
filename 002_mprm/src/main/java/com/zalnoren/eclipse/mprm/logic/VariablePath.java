package com.zalnoren.eclipse.mprm.logic;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Holds path information (path containing some Eclipse variable expression).
 * 
 *
 */
public final class VariablePath 
{  
  private final String expressionPath;
  
  public VariablePath(String expressionPath) 
  {
    this.expressionPath = expressionPath;
  }
  
  /**
   * Checks whether the represented path is valid or not.
   * 
   * @return <code>true</code> if the represented path is valid, <code>false</code> otherwise  
   * @throws CoreException 
   */
  public boolean isValid() throws CoreException
  {
    // Validity is checked on the resolved path, not on the expression.
    return Path.EMPTY.isValidPath(getPath());
  }
  
  /**
   * Checks whether the current path object is suitable for creating a new file or directory
   * by checking whether the path itself or its nearest existing ancestor can be written.
   * 
   * @return <code>true</code> if the path object is suitable for creating a new file or directory, 
   *         <code>false</code> otherwise
   * @throws CoreException if it is impossible to access the represented path
   */
  public boolean canCreate() throws CoreException
  {
    // Walks up to the nearest existing ancestor and returns its writability. If no ancestor
    // exists, the result is false.
    File file = getFile();
    if (file.getPath().length() == 0) {
      // An empty path names no folder, though java.io.File takes it as the working directory.
      return false;
    }
    
    do {
      if(file.exists()) {
        return file.canWrite();
      }
    } while ((file = file.getParentFile()) != null);
   
    return false;
  }
  
  /**
   * @return the raw string path
   */
  public String getExpressionPath()
  {
    return expressionPath;
  }

  /**
   * Performs string substitution on path and returns the processed string.
   * 
   * @return String representation of the path without variables in it
   * @throws CoreException if it is unable to perform substitution of the path
   */
  public String getPath() throws CoreException
  {
    IStringVariableManager varManager = VariablesPlugin.getDefault().getStringVariableManager();
    if (varManager == null) {
      // Without a variable manager the expression is returned unresolved.
      return expressionPath;
    }
    
    // Substitution runs on every call, so the result follows current variable values.
    return varManager.performStringSubstitution(expressionPath);
  }
  
  /**
   * Tries to create the represented path.
   * 
   * @param createAsDirectory if <code>true</code> the represented path is created as a directory
   * @return <code>true</code> if the represented path is created, <code>false</code> otherwise
   * @throws CoreException if it is impossible to access the represented path
   * @throws IOException if there are problems during the file creation
   */
  public boolean create(boolean createAsDirectory) throws CoreException, IOException 
  {
    File file = getFile();
    // An existing path is never overwritten. This returns false instead.
    if (file.exists()) {
      return false;
    }
    
    if (createAsDirectory) {
      // mkdirs creates missing parents. createNewFile does not, and throws IOException if the
      // parent is missing.
      return file.mkdirs();
    }
    
    return file.createNewFile();
  }
  
  /**
   * @return <code>File</code> object for represented path
   */
  private File getFile() throws CoreException
  {
    IPath path = Path.fromOSString(getPath());
    return path.toFile();
  }
  
  @Override
  public boolean equals(Object obj) 
  {
    // Equality and hash use the raw expression, so two expressions resolving to the same directory
    // are not equal.
    if (!(obj instanceof VariablePath)) {
      return false;
    }
    
    VariablePath another = (VariablePath) obj;
    return expressionPath.equals(another.expressionPath);
  }
  
  @Override
  public int hashCode() 
  {
    return expressionPath.hashCode();
  }
}
