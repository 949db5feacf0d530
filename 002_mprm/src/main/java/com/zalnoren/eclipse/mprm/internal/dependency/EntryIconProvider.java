package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import org.eclipse.swt.graphics.Image;

/**
 * The icons provider used to get the icon to be shown for resolve solution
 * entries and solutions.
 */
public class EntryIconProvider implements IEntryIconProvider {

	/** Provider of the entry and solution icons. */
	private final ResolveIconProvider resolveIconProvider;
	
	/** Show solution icon/decoration or icon for entry in the table. */
	private final boolean solutionIcon;
	
	/**
	 * Creates icon provider for set of resolve solution entries with given decorator to mark added/removed entries.
	 * @param decorator mark for the icon. 
	 * @param solutionIcon show solution icon/decoration or icon for entry in the table.
	 */
	public EntryIconProvider(Image decorator, boolean solutionIcon) {
		// When true, each row shows the icon of its entry's solution. When false, it shows the
		// entry's own icon.
		this.solutionIcon = solutionIcon;
		
		// A null decorator leaves the icons undecorated.
		resolveIconProvider = new ResolveIconProvider(decorator);
	}
	
	/**
	 * Gets the icon for resolve solution entry. Where entries are shown in the table.
	 * @param entry for which icon is needed.
	 * @return icon for requested resolve solution entry.
	 */
	public Image getIcon(IResolveSolutionEntry entry) {
		if(solutionIcon) {
			return resolveIconProvider.getSolutionIcon(entry.getSolution());
		} 
		return resolveIconProvider.getEntryIcon(entry);
	}

	/** 
	 * {@inheritDoc}
	 */
	public void dispose() {
		// Frees the decorated images that the resolve icon provider created for this provider.
		resolveIconProvider.dispose();
	}
	
}
