package com.zalnoren.tools.common.ui.installation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.osgi.framework.Bundle;

/**
 * Installs the selected workspace files to a target that the user picks. The processor and the
 * target selection dialog are named by the handler's parameters <code>processor</code> (an
 * {@link AbstractInstallationItemProcessor}) and <code>selector</code> (a
 * {@link TargetSelectionDialog}), classes of the plug-in that declares the handler.
 */
public class InstallationHandler extends AbstractHandler implements IExecutableExtension {

	private AbstractInstallationItemProcessor processor;

	private TargetSelectionDialog selector;

	/**
	 * Creates the processor and the selector named by the parameters.
	 * 
	 * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
	 *      java.lang.String, java.lang.Object)
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
			throws CoreException {
		Map<?, ?> parameters = (Map<?, ?>) data;
		Bundle bundle = Platform.getBundle(config.getContributor().getName());
		try {
			processor = (AbstractInstallationItemProcessor) bundle
					.loadClass((String) parameters.get("processor")).getDeclaredConstructor().newInstance(); //$NON-NLS-1$
			selector = (TargetSelectionDialog) bundle.loadClass((String) parameters.get("selector")) //$NON-NLS-1$
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new CoreException(new Status(IStatus.ERROR, bundle.getSymbolicName(), e.toString(), e));
		}
	}

	/**
	 * Makes one item per selected file, asks the user for the target and installs the items to it
	 * in a job; a result that is not OK is shown in an error dialog.
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShellChecked(event);
		final String title;
		try {
			title = event.getCommand().getName();
		} catch (NotDefinedException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
		final List<InstallationItem> items = new ArrayList<InstallationItem>();
		try {
			for (Object element : HandlerUtil.getCurrentStructuredSelection(event).toList()) {
				IFile file = Adapters.adapt(element, IFile.class);
				if (file != null && file.getLocation() != null) {
					items.add(new FileInstallationItem(file.getLocation().toFile()));
				}
			}
		} catch (IOException e) {
			disposeItems(items);
			throw new ExecutionException(e.toString(), e);
		}
		final InstallationTarget target = items.isEmpty() ? null : selector.getSelectedTarget(shell);
		if (target == null) {
			disposeItems(items);
			return null;
		}
		Job job = new Job(title) {

			protected IStatus run(IProgressMonitor monitor) {
				final IStatus result = processor.processInstallationItems(
						items.toArray(new InstallationItem[items.size()]), null, target, monitor);
				if (!result.isOK()) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							ErrorDialog.openError(null, title, null, result);
						}
					});
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
		return null;
	}

	/** Disposes the items that are not handed to the processor. */
	private static void disposeItems(List<InstallationItem> items) {
		for (InstallationItem item : items) {
			item.dispose();
		}
	}
}
