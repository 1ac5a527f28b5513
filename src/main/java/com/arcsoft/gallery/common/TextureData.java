/*
 * Holders pairing an int index with texture data, either a Bitmap or an ETC1-compressed texture,
 * so each result carries the position it belongs to.
 */
package com.arcsoft.gallery.common;

import android.graphics.Bitmap;
import android.opengl.ETC1Util;

public class TextureData {
	public static class BitmapTextureData {
		public int mIndex;
		public Bitmap mBitmap;

		public BitmapTextureData(int index, Bitmap bitmap) {
			mIndex = index;
			mBitmap = bitmap;
		}
	}
	
	public static class ETCTextureData{
		public int mIndex;
		public ETC1Util.ETC1Texture mETC1Texture;
		
		public ETCTextureData(int index, ETC1Util.ETC1Texture etc1Texture){
			mIndex = index;
			mETC1Texture = etc1Texture;
		}
	}
}
