/*
 * Reports whether a file is a regular file by running File.isFile inside PrivilegedRunner, with
 * one lazily created instance acting as the dispatcher.
 */
package com.zalnoren.util.log;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.File;

class FileHelper implements PrivilegedDispatcher {
    private static FileHelper instance;
    
    private FileHelper() {
    }
        
    public Object dispatchPrivileged(int target, Object action,
            Object params, Object cause, Object context) throws Exception {
        // The action argument is cast to File and the answer is boxed for the runner.
        return ((File) action).isFile() ? Boolean.TRUE : Boolean.FALSE;
    }
    
    static boolean isFile(File file) {
        if (null == instance) {
            instance = new FileHelper();
        }
        try {
            return ((Boolean) PrivilegedRunner.doPrivileged(null, instance, 0, file))
                    .booleanValue();
        } catch (Exception e) {
            // Any failure of the privileged call counts as not a file.
            return false;
        }
    }
}
