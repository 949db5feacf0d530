package com.zalnoren.tools.launching.vm.runners;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.osgi.util.NLS;

public final class Util {

	private Util() {}

	/**
	 * A null array contains nothing. Matching uses equals, so it is exact and case-sensitive.
	 */
	public static boolean contains(String[] arr, String name) {
		if (arr == null) {
			return false;
		}
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts platform specific JVM boot libraries path to a single string.
	 * @param cp array of paths like String.
	 * @return the non-empty paths joined by the path separator.
	 */
	public static String convertClassPath(String[] cp) {
		// n counts appended entries, so a separator only goes between non-empty ones. For example,
		// {"a.jar", "", "b.jar"} gives "a.jar:b.jar" where the separator is ':'. A null array
		// gives "".
		int n = 0;
		StringBuffer cpath = new StringBuffer();
		if (cp != null) {
			for (int i = 0; i < cp.length; i++) {
				String e = cp[i];
				if (e.length() == 0) {
					continue;
				}
				if (n > 0) {
					cpath.append(File.pathSeparator);
				}
				cpath.append(e);
				n++;
			}
		}
		return cpath.toString();
	}

	/**
	 * Finds all .zip and .jar libraries in a list of directories relative to the given directory. Libraries whose
	 * canonical path cannot be resolved are skipped. <br/> <p> Examples of <code>dirPaths</code> can be
	 * <ul>
	 * <li>"/" for all archives in the root</li>
	 * <li>"lib" for all archives in the "lib" subdirectory</li>
	 * <li>"lib/ext" for all archives in the "lib/ext" subdirectory</li>
	 * </ul>
	 * </p> <p> <code>includeJars</code> and <code>excludeJars</code> are matched against file names; <code>null</code>
	 * means no restriction.</p> <p>Source and package root paths are left empty.</p>
	 * @param vmInstallLocation the directory to search for libraries in
	 * @param dirPaths the directories to search for libraries in
	 * @return list of {@link org.eclipse.jdt.launching.LibraryLocation}
	 */
	public static List findAllLibraries(File vmInstallLocation, String[] dirPaths, String[] includeJars, String[] excludeJars) {
		List libraries = new ArrayList();
		// dirPaths itself must not be null; null entries in it are skipped.
		for (int i = 0; i < dirPaths.length; i++) {
			if (dirPaths[i] == null) {
				continue;
			}
			File directory = new File(vmInstallLocation, dirPaths[i]);
			if (!(directory.exists() && directory.isDirectory())) {
				continue;
			}
			String[] names = directory.list();
			if (names == null) {
				continue;
			}
			for (int j = 0; j < names.length; j++) {
				String name = names[j];
				File file = new File(directory, name);
				if (!file.isFile()) {
					continue;
				}
				int length = name.length();
				// At least one character must precede the four-character extension, so a file
				// named just ".jar" is skipped.
				if (length <= 4) {
					continue;
				}
				String ending = name.substring(length - 4);
				// Case-insensitive, so "RT.JAR" matches.
				if (!(ending.equalsIgnoreCase(".zip") || ending.equalsIgnoreCase(".jar"))) {
					continue;
				}
				// add Libraries only when allowed by includeJars and excludeJars. See javadoc.
				if ((includeJars == null || contains(includeJars, name)) && (excludeJars == null || !contains(excludeJars, name))) {
					try {
						IPath libPath = new Path(file.getCanonicalPath());
						LibraryLocation systemLib = new LibraryLocation(libPath, Path.EMPTY, Path.EMPTY);
						libraries.add(systemLib);
					} catch (IOException ex) {
						// In case of an exception do not add to list
					}
				}
			}
		}
		return libraries;
	}

	/**
	 * @param classToRun launch main class name.
	 * @param port port on which remote vm is ready for debug.
	 */
	public static String formatDebugTarget(String classToRun, int port) {
		Object arg[] = {classToRun, String.valueOf(port)};
		return NLS.bind(NLSMessages.Common_DbgTarget, arg);
	}

	/**
	 * @param arr command line arguments as array of strings.
	 * @return formatted label.
	 */
	public static String formatProcessLabel(String[] arr) {
		// arr must have at least one element; its first entry, the executable, is shown with the
		// current time.
		String time = DateFormat.getInstance().format(new Date(System.currentTimeMillis()));
		Object arg[] = {arr[0] , time};
		return NLS.bind(NLSMessages.Common_ProcessLabel, arg);
	}

	/**
	 * Every argument is preceded by a space, so a non-empty result starts with one. Quotes are
	 * backslash-escaped, and arguments containing a space are wrapped in quotes. For example,
	 * {"java", "a \"b\""} gives ` java "a \"b\""`.
	 */
	public static String formatCommandLine(String[] cmdLine) {
		if (cmdLine.length < 1) {
			return ""; //$NON-NLS-1$
		}
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < cmdLine.length; j++) {
			buf.append(' ');
			char[] characters = cmdLine[j].toCharArray();
			StringBuffer command = new StringBuffer();
			boolean containsSpace = false;
			for (int i = 0; i < characters.length; i++) {
				char character = characters[i];
				if (character == '"') {
					command.append('\\');
				} else if (character == ' ') {
					containsSpace = true;
				}
				command.append(character);
			}
			if (containsSpace) {
				buf.append('"');
				buf.append(command.toString());
				buf.append('"');
			} else {
				buf.append(command.toString());
			}
		}
		return buf.toString();
	}
}
