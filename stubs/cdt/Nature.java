/* Stand-in for Eclipse CDT: a nature that does nothing. */
package stubs.cdt;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class Nature implements IProjectNature {
	private IProject project;

	public void configure() {
	}

	public void deconfigure() {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
