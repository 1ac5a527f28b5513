/*
 * A single callback contract: a notification type code plus an optional payload.
 */
package com.arcsoft.arcnote.systemmgr;

public interface IBase {
	public int onNotify(int notifyType, Object extData);
}
