package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * Notifier selection for list items in a {@link TableViewer}.
 */
public final class BundleDependenciesSelectionNotifier implements MouseListener {

	/** The listeners. */
	private final IBundleDependenciesSelectionListener[] listeners;

	/**
	 * Creates a bundle dependencies selection notifier.
	 * 
	 * @param listeners
	 *            The bundle dependencies selection listeners
	 */
	public BundleDependenciesSelectionNotifier(
			final IBundleDependenciesSelectionListener[] listeners) {
		this.listeners = listeners;
	}

	/**
	 * Notifies the {@link IBundleDependenciesSelectionListener selection 
	 * listeners} to clear the selection for their associated composite.
	 */
	public void notifyClearSelection() {
		if (Utility.isEmptyArray(listeners)) {
			return;
		}

		for (int i = 0; i < listeners.length; i++) {
			listeners[i].selectionClear();
		}
	}

	/**
	 * Do nothing.
	 */
	public void mouseUp(final MouseEvent e) {
		return;
	}

	/**
	 * Dispatch the double click action as mouse down action.
	 */
	public void mouseDoubleClick(final MouseEvent me) {
		// A double-click is reported the same way as a press.
		mouseDown(me);
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseDown(final MouseEvent me) {
		// A Table event clears the selection. A clicked name label stands for its parent selection
		// composite.
		if ((listeners == null) || (listeners.length == 0)) {
			return;
		}

		if (me.widget instanceof Table) {
			/*
			 * In case of clicking into the empty space below the last table item
			 * the related table calls this method.
			 */
			notifyClearSelection();
			return;
		}

		Label currentLabel = null;
		Composite currentComposite = null;
		if (me.widget instanceof Label) {
			// the label is a children of selection composite
			currentLabel = (Label) me.widget;
			currentComposite = currentLabel.getParent();
		} else if (Composite.class.getName().equals(me.widget.getClass().getName())) {
			currentComposite = (Composite) me.widget;
			
			final Control[] compositeChildren = currentComposite.getChildren();
			for (int i = 0; i < compositeChildren.length; i++) {
				if (compositeChildren[i] instanceof Label) {
					// search into for the first label in the composite
					currentLabel = (Label) compositeChildren[i];
					break;
				}
			}
		}

		// Events from any other widget reach the listeners with null composite, label and entry.
		IResolveSolutionEntry entry = null;
		if (currentComposite != null) {
			entry = (IResolveSolutionEntry) currentComposite.getData();
		}

		for (int i = 0; i < listeners.length; i++) {
			listeners[i].selectionOccurred(currentComposite, currentLabel,
					entry);
		}
	}
}
