package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import org.eclipse.swt.graphics.Image;

/**
 * This interface should be used to provide icons for resolve solution entries.
 */
public interface IEntryIconProvider {

	/**
	 * Gets the icon for the resolve solution entry.
	 * @param entry for which the icon is needed
	 * @return icon to represent given resolve solution entry.
	 */
	public Image getIcon(IResolveSolutionEntry entry);
	
	/** De-allocates the resources used by icon provider. */
	public void dispose();
}
