package com.arcsoft.gallery.ctrl;

/**
 * Holds the callback through which the photo viewer reports to its activity.
 */
public class PhotoDataAdapter {
	public interface DataListener {
		void onLoadingStarted();

		void onLoadingFinished();

		/**
		 * index is the position of the item now shown in the folder's list.
		 */
		void onPhotoChanged(int index, String identity, int changeType);
	}
}
