// Stand-in for the vendor's image metadata provider (not available). It fed the native media server
// from MediaStore; the stand-in stack serves no media, so there is nothing to observe.
package com.arcsoft.dlnalibs.metadata;

import android.content.Context;

public final class MetadataImage {
	private MetadataImage() {
	}

	public static void RegisterContentObserver(Context context) {
	}

	public static void UnregisterContentObserver() {
	}
}
