/*
 * Boots a full Eclipse host in-process, then loads this same class through the wizard bundle's
 * class loader so that call() runs with the plug-in's classes. call() waits for the workbench,
 * drives the new-project wizard three times on the UI thread, then closes the workbench, which
 * lets runWorkbench return. Each run adds one line to the static result, and the tests then check
 * that text and the files written under target. Every test depends on runWorkbench having
 * completed first.
 */
package com.st.estellar.sdk1110.ui.wizards;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.junit.*;
import org.osgi.framework.Bundle;

/* Starts the host as eclipse.sh does; call() runs inside it, from this test fragment. */
public class NewProjectWizardTest implements Callable<String> {
	static final File TARGET = new File("target").getAbsoluteFile();
	/**
	 * Holds one line per wizard run: whether it could finish before a name was given, what Finish
	 * returned, and the page's error message.
	 */
	static String finished;

	@BeforeClass
	public static void runWorkbench() throws Exception {
		Properties config = new Properties();
		// config.sh writes key=value lines to standard output, which are read straight in as the
		// host's properties.
		config.load(new ProcessBuilder("bash", "config.sh", TARGET + "/classes", TARGET + "/test-classes").start().getInputStream());
		config.put("osgi.install.area", TARGET.toURI() + "test/eclipse/");
		EclipseStarter.setInitialProperties((Map) config);
		EclipseStarter.startup(new String[] { "-data", TARGET + "/ws" }, null);
		FutureTask<String> task = null;
		// The instance is made through the bundle's loader, and it can still be cast because
		// Callable comes from the JDK, which both sides share; the task stays null if no bundle
		// has that name.
		for (Bundle bundle : EclipseStarter.getSystemBundleContext().getBundles())
			if ("com.st.estellar.sdk1110.ui".equals(bundle.getSymbolicName()))
				task = new FutureTask<>((Callable<String>) bundle.loadClass(NewProjectWizardTest.class.getName()).getConstructor().newInstance());
		// Runs on its own thread because EclipseStarter.run blocks until the workbench closes, and
		// only call() closes it.
		new Thread(task).start();
		EclipseStarter.run(null);
		EclipseStarter.shutdown();
		// Returns call()'s text, or throws its failure wrapped in an ExecutionException.
		finished = task.get();
	}

	public String call() throws Exception {
		while (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().isStarting())
			Thread.sleep(100);
		IWorkbench workbench = PlatformUI.getWorkbench();
		// A plain file named debug is put where the wizard needs a debug folder, so the third run
		// must fail with "Not a directory".
		new File(TARGET, "ws/Broken").mkdirs();
		new File(TARGET, "ws/Broken/debug").createNewFile();
		// Widgets can only be used on the display thread, and the close in finally lets
		// EclipseStarter.run return even when a run throws.
		return workbench.getDisplay().syncCall(() -> {
			try {
				return finish(workbench, "Inside", null) + finish(workbench, "Outside", TARGET + "/outside") + finish(workbench, "Broken", null);
			} finally {
				workbench.close();
			}
		});
	}

	/* Could it finish with no name, what Finish returned, and the error shown. */
	static String finish(IWorkbench workbench, String name, String location) throws Exception {
		IWorkbenchWizard wizard = workbench.getNewWizardRegistry().findWizard(NewProjectWizard.class.getName()).createWizard();
		wizard.init(workbench, null);
		new WizardDialog(null, wizard).create();
		// Read before any name is typed, so the expected value is false.
		boolean canFinish = wizard.canFinish();
		List<Control> controls = new ArrayList<>();
		collect(wizard.getPages()[0].getControl(), controls);
		((Text) controls.get(0)).setText(name);
		if (location != null) {
			((Button) controls.get(1)).setSelection(false);
			// setSelection fires no event, so the listeners are notified by hand for the page to
			// react to the change.
			controls.get(1).notifyListeners(SWT.Selection, null);
			((Text) controls.get(2)).setText(location);
		}
		// A successful run gives a line such as "false true null".
		return canFinish + " " + wizard.performFinish() + " " + wizard.getPages()[0].getErrorMessage() + "\n";
	}

	static void collect(Control control, List<Control> controls) {
		// A Text or Button is kept and not searched further, while other composites are walked
		// depth-first, so the list follows the layout order.
		if (control instanceof Text || control instanceof Button)
			controls.add(control);
		else if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, controls);
	}

	static void assertProject(String folder, String name) throws Exception {
		assertTrue(read(folder + "Makefile").startsWith("PROJECT = " + name + "\nSDKID = sdk1110\nSDK = ../../test/SDKS/$(SDKID)\n"));
		assertTrue(read(folder + "debug/" + name + ".launch").contains("\"" + TARGET + "/test/tools/"));
		for (String file : new String[] { ".cproject", "debug/" + name + ".launch", "debug/" + name + "_jlink_SR5E1.launch" })
			assertTrue(file, read(folder + file).matches("(?s)[^%]*" + name + "[^%]*"));
		for (String expected : new String[] { "cdt.core.cnature<", "managedBuildNature<", "ScannerConfigNature<",
				"PARENT-2-PROJECT_LOC/test/SDKS/sdk1110/Modules<", "PARENT-2-PROJECT_LOC/test/SDKS/sdk1110/Projects/SDKTests/CommonBuild<" })
			assertTrue(expected, read(folder + ".project").contains(expected));
	}

	static String read(String path) throws Exception {
		return Files.readString(new File(TARGET, path).toPath());
	}

	@Test
	public void finishMakesTheProjectInTheWorkspace() throws Exception {
		// The first two runs finish, while the third cannot and reports the debug.launch error.
		assertTrue(finished, finished.matches("false true .*\nfalse true .*\nfalse false .*debug.launch: Not a directory\n"));
		assertProject("ws/Inside/", "Inside");
	}

	@Test
	public void finishMakesTheProjectInAnotherFolder() throws Exception {
		// The project folder is made inside the chosen location and named after the project.
		assertProject("outside/Outside/", "Outside");
	}
}
