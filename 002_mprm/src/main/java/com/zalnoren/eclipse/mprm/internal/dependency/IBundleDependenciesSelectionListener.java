package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** 
 * This listener is notified when a specific solution entry is selected.  
 */
public interface IBundleDependenciesSelectionListener {

	/** 
	 * Occurs when the user select a solution entry with given composite. 
	 * 
	 * @param composite the selection is occurred in.  
	 * @param label the selected label.  
	 * @param entry the selected solution entry.  
	 */
	public void selectionOccurred(Composite composite, Label label, IResolveSolutionEntry entry);
	
	/** 
	 * Clears the selection when needed to de-select the currently selected stateReason.   
	 * <p> The way how this is triggered depends on the wizard page on which the listener is attached.  
	 */
	public void selectionClear();
	
	/**
	 * This will be called when disposing the stateReason to provide a listener the opportunity to de- allocate
	 * the used resources.
	 */
	public void dispose();
	
}
