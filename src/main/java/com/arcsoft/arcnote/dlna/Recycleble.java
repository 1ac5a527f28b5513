package com.arcsoft.arcnote.dlna;

/**
 * Implemented by PushToCtrlApp, which also calls it from finalize().
 */
public interface Recycleble {

	/**
	 * Release and clear the resources
	 */	
	public void Recycle();
	
}
