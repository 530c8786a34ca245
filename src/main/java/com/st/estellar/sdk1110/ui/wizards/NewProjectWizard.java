/*
 * Implements an Eclipse new-project wizard that builds a CDT C project from template files bundled
 * in the plugin. init loads localized properties from the bundle, and both addPages and
 * performFinish read them, so init must run first. addPages adds one page that collects the
 * project name and location. performFinish runs a workspace operation that creates and opens the
 * project and copies the bundled resources folder into it. It then fills placeholders in the
 * Makefile, .cproject and launch files, renames the launch files, sets the CDT natures and links
 * the SDK's CommonBuild and Modules folders.
 */
package com.st.estellar.sdk1110.ui.wizards;

import com.st.stellar.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.osgi.framework.Bundle;

public class NewProjectWizard extends BasicNewProjectResourceWizard {
	protected static final String ORG_ECLIPSE_CDT_NATURE = "org.eclipse.cdt.core.cnature";
	protected static final String ORG_ECLIPSE_CDT_MANAGEDBUILDER_BUILD = "org.eclipse.cdt.managedbuilder.core.managedBuildNature";
	protected static final String ORG_ECLIPSE_CDT_MANAGEDBUILDER_SCANNER = "org.eclipse.cdt.managedbuilder.core.ScannerConfigNature";
	protected static final String RESOURCES_FOLDER = "resources";
	/**
	 * Passed as-is as the task name to beginTask, not looked up in the properties.
	 */
	private static String KEY_CREATING_PROJECT = "monitor.creatingProject";

	private WizardNewProjectCreationPage wizardNewProjectCreationPage;
	private Properties properties;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Create a SDK project");

		try {
			// If loading fails, the stack trace is printed and properties keeps its previous
			// value.
			this.properties = Utils.getPropertiesFromBundleFile("com.st.estellar.sdk1110.ui",
					"OSGI-INF/l10n/bundle.properties");

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Makes the container show a progress bar while performFinish runs the operation.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		wizardNewProjectCreationPage = new WizardNewProjectCreationPage(properties.getProperty("wizard.name"));
		wizardNewProjectCreationPage.setTitle(properties.getProperty("wizard.name"));
		wizardNewProjectCreationPage.setDescription("Create of " + properties.getProperty("wizard.name") + ".");

		addPage(wizardNewProjectCreationPage);
	}

	/**
	 * Empty on purpose, so extension configuration data is ignored.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
	}

	public boolean performFinish() {
		try {
			// WorkspaceModifyOperation batches the resource changes below into one workspace
			// operation.
			IRunnableWithProgress operation = new WorkspaceModifyOperation() {
				public void execute(IProgressMonitor monitor) throws InterruptedException, CoreException, InvocationTargetException {

					try {
						monitor.beginTask(KEY_CREATING_PROJECT, 120);

						IPath projectPath = wizardNewProjectCreationPage.getLocationPath();

						String projectName = wizardNewProjectCreationPage.getProjectName();

						// For example, location /home/u/ws and name demo give /home/u/ws/demo on
						// Unix.
						String projectFolder = projectPath.toOSString() + File.separator + projectName;

						final File projectFolderFile = new File(projectFolder);

						IWorkspace workspace = ResourcesPlugin.getWorkspace();
						final IProject project = workspace.getRoot().getProject(projectName);

						// An existing project is not recreated, but it is still opened and the
						// template is copied over it.
						if (!project.exists()) {

							projectFolderFile.mkdirs();
							monitor.worked(10);

							if (monitor.isCanceled())
								throw new InterruptedException();

							// A custom location is only set when the project is
							// not placed in the workspace root.

							if (projectPath.equals(workspace.getRoot().getLocation()))
								project.create(monitor);

							else {

								IProjectDescription desc = workspace.newProjectDescription(project.getName());
								desc.setLocation(new Path(projectFolder));
								project.create(desc, monitor);

							}

						}

						project.open(monitor);

						Bundle bundle = Platform.getBundle("com.st.estellar.sdk1110.ui");
						final URL entry = bundle.getEntry(RESOURCES_FOLDER);
						// FileLocator.toFileURL yields a file: URL on disk even when the bundle is
						// packaged, so a java.io.File can be built from its path.
						Utils.copydir(new File(FileLocator.toFileURL(entry).getPath()), project);

						IPath projectLocation = project.getLocation();

						final String eclipseHomeLocation = Platform.getInstallLocation().getURL().getPath();

						// Drops the last segment of the install path. For example,
						// /opt/tools/eclipse/ becomes /opt/tools.
						IPath eclipseRootPath = Path.fromOSString(eclipseHomeLocation).removeLastSegments(1);

						// With project location /home/u/ws/demo, this gives ../../../../opt/tools.
						// The $(SDKID) appended next is left for make to expand.
						IPath relativePathToDirectorySDK = eclipseRootPath.makeRelativeTo(projectLocation);

						IPath relativePathToSDK = relativePathToDirectorySDK.append("SDKS/$(SDKID)");

						/* Modify the project based on the user's entries */
						/* Modify the Makefile */
						Utils.findandreplace(project, "Makefile", "%projectname%", project.getName());
						Utils.findandreplace(project, "Makefile", "%sdkid%", properties.getProperty("sdk.id"));

						// quoteReplacement escapes the $ in $(SDKID) and any backslashes, which is
						// needed when the value is used as a regex replacement.
						Utils.findandreplace(project, "Makefile", "%sdkpath%",
								Matcher.quoteReplacement(relativePathToSDK.toString()));

						/* Modify Eclipse project .cproject file */
						Utils.findandreplace(project, ".cproject", "%projectname%", project.getName());

						/* Modify the debug launch */
						Utils.findandreplace(project, "debug/debug.launch", "%projectname%", project.getName());
						Utils.findandreplace(project, "debug/debug.launch", "%eclipseRootPath%",
								eclipseRootPath.toPortableString());
						// The rename comes after the substitution, which edits the file under its
						// template name.
						Utils.moveFile(project, "debug/debug.launch", "debug/" + project.getName() + ".launch");

						/* Modify the launch JLink */
						Utils.findandreplace(project, "debug/jlink_SR5E1.launch", "%projectname%", project.getName());
						Utils.moveFile(project, "debug/jlink_SR5E1.launch",
								"debug/" + project.getName() + "_jlink_SR5E1.launch");

						// Syncs the workspace tree with the disk after the copy, edits and moves,
						// before the description is replaced.
						project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());

						// A fresh description is built, and its only setting is the three CDT
						// nature ids.
						IProjectDescription desc = workspace.newProjectDescription(project.getName());

						desc.setNatureIds(new String[] { ORG_ECLIPSE_CDT_NATURE, ORG_ECLIPSE_CDT_MANAGEDBUILDER_SCANNER,
								ORG_ECLIPSE_CDT_MANAGEDBUILDER_BUILD });

						project.setDescription(desc, monitor);

						int numberParent = Utils.countParentDirs(relativePathToSDK.toString());
						// Replaces the leading run of ../ with the PARENT-n-PROJECT_LOC path
						// variable. For example, ../../../../opt/tools becomes
						// PARENT-n-PROJECT_LOC/opt/tools/SDKS/<sdk.id>/Projects/SDKTests/CommonBuild.
						// A path without ../ is left unchanged.
						String sourceCommonBuild = relativePathToDirectorySDK.toString().replaceAll("(\\.\\.\\/)+",
								"PARENT-" + numberParent + "-PROJECT_LOC/")
								+ "/SDKS/" + properties.getProperty("sdk.id") + "/Projects/SDKTests/CommonBuild";
						String targetCommonBuild = "CommonBuild";
						String sourceModules = relativePathToDirectorySDK.toString().replaceAll("(\\.\\.\\/)+",
								"PARENT-" + numberParent + "-PROJECT_LOC/") + "/SDKS/" + properties.getProperty("sdk.id") + "/Modules";
						String targetModules = "Modules";
						
						IFolder folderCommonBuild = project.getFolder(targetCommonBuild);
						IFolder folderModules = project.getFolder(targetModules);

						try {
							// ALLOW_MISSING_LOCAL lets the link be created even when the target
							// folder is absent. A failure is only printed, so the wizard still
							// finishes.
							folderCommonBuild.createLink(new Path(sourceCommonBuild), IResource.ALLOW_MISSING_LOCAL, null);
							folderModules.createLink(new Path(sourceModules), IResource.ALLOW_MISSING_LOCAL, null);

							System.out.println("Linked folder created successfully!");
						} catch (CoreException e) {
							System.err.println("Error creating linked folder: " + e.getMessage());
						}

						monitor.worked(10);
						if (monitor.isCanceled())
							throw new InterruptedException();

					} catch (IOException e) {
						// Wrapped so that container.run rethrows it as InvocationTargetException,
						// which performFinish handles.
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}

				}

			};

			// fork=false runs the operation in the UI thread, and cancelable=true lets the
			// monitor's cancel raise InterruptedException.
			this.getContainer().run(false, true, operation);

		} catch (InterruptedException e) {
			// Cancelling returns false, which keeps the wizard open.
			return false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// Shows the underlying cause on the page and keeps the wizard open.
			wizardNewProjectCreationPage.setErrorMessage(e.getCause().toString());
			return false;
		}

		return true;
	}
}
