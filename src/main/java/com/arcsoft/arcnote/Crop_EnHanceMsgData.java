/*
 * Carries a finished crop-and-enhance result from the worker thread to its handler.
 */
package com.arcsoft.arcnote;

import android.graphics.Point;

public class Crop_EnHanceMsgData
{
	public String orgPath;
	public String filepath;
	public Integer croppingId;
	public Point cropPoints[] = null;
}
