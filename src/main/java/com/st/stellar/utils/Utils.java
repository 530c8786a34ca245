/*
 * Gives small file helpers for an Eclipse plug-in: it loads properties from a bundle entry, copies
 * a directory tree into a project's folder on disk, rewrites or moves project files, and counts
 * "../" steps in a path. Every project-relative name is resolved against the project's location on
 * the local file system, not through the workspace API.
 */
package com.st.stellar.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;

public class Utils {
	public static Properties getPropertiesFromBundleFile(String bundleId, String path) throws IOException {
		Properties properties = new Properties();
		// The bundle and the entry must exist, or the chained calls have no stream to open.
		try (InputStream in = Platform.getBundle(bundleId).getEntry(path).openStream()) {
			properties.load(in);
		}
		return properties;
	}

	public static void copydir(File source, IProject project) throws IOException {
		copydir(source, project.getLocation().toFile());
	}

	private static void copydir(File source, File target) throws IOException {
		// The target is created first so the copy has somewhere to write, and files already there
		// are overwritten.
		target.mkdirs();
		// The source must be a readable directory, because listFiles yields no array otherwise.
		for (File file : source.listFiles())
			if (file.isDirectory())
				copydir(file, new File(target, file.getName()));
			else
				Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void findandreplace(IProject project, String file, String find, String replace) throws IOException {
		// The pattern is a regex and the replacement may use group references, as in
		// String.replaceAll, and the whole file is held in memory.
		Files.writeString(path(project, file), Files.readString(path(project, file)).replaceAll(find, replace));
	}

	public static void moveFile(IProject project, String from, String to) throws IOException {
		Files.move(path(project, from), path(project, to), StandardCopyOption.REPLACE_EXISTING);
	}

	public static int countParentDirs(String path) {
		// Each "../" removed shortens the string by three, so "../../x" gives (7 - 1) / 3 = 2.
		return (path.length() - path.replace("../", "").length()) / 3;
	}

	private static java.nio.file.Path path(IProject project, String file) {
		return project.getLocation().append(file).toFile().toPath();
	}
}
