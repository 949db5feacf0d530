package com.zalnoren.tools.common.ui;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * A {@link FilteredTree} whose viewer is a {@link CheckboxTreeViewer}.
 */
public class FilteredCheckboxTree extends FilteredTree {

	/**
	 * Creates the filtered tree.
	 * 
	 * @param parent
	 *            the parent
	 * @param treeStyle
	 *            the style of the tree
	 * @param filter
	 *            the filter applied to the tree
	 */
	public FilteredCheckboxTree(Composite parent, int treeStyle, PatternFilter filter) {
		super(parent, treeStyle, filter, true, false);
	}

	@Override
	protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
		return new CheckboxTreeViewer(parent, style);
	}

	/**
	 * Returns the check-box viewer of the tree.
	 * 
	 * @return the viewer
	 */
	@Override
	public CheckboxTreeViewer getViewer() {
		return (CheckboxTreeViewer) super.getViewer();
	}
}
