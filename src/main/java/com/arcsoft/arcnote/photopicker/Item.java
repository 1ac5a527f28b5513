/*
 * Represents one album or bucket entry in the photo picker and connects it to the app-wide
 * selection kept by PhotoSelectorManager. `launch` chooses one of three paths. It can bulk-add
 * every image of the album to the shared selection map, refuse with a toast when the limit would
 * be exceeded, or open ImageGallery for manual picking. `unselectAllImages` removes the album's
 * images from that same map. `setImageList` must be called before `launch` or `unselectAllImages`,
 * because both read `mImageList` without a null check.
 */
package com.arcsoft.arcnote.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.arcsoft.arcnote.Log;
import com.arcsoft.arcnote.PhotoSelectorManager;
import com.arcsoft.arcnote.PictureNoteGlobalDef;
import com.arcsoft.arcnote.R;
import com.arcsoft.arcnote.photopicker.base.IImage;
import com.arcsoft.arcnote.photopicker.base.IImageList;
import com.arcsoft.arcnote.photopicker.base.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;

class Item {
    public static final int TYPE_NONE = -1;

    /**
     * The order of these values matters because `needsBucketId` compares with `>=`. Every type
     * from TYPE_CAMERA_IMAGES upward is scoped to a single bucket.
     */
    public static final int TYPE_ALL_IMAGES = 0;
    public static final int TYPE_ALL_VIDEOS = 1;
    public static final int TYPE_CAMERA_IMAGES = 2;
    public static final int TYPE_CAMERA_VIDEOS = 3;
    public static final int TYPE_CAMERA_MEDIAS = 4;
    public static final int TYPE_NORMAL_FOLDERS = 5;

    public final int mType;
    public final String mName;
    public final int mInclusion;
    public final String mBucketId;

    private IImageList mImageList;
    /**
     * A value of -1 means the count is not known yet. The constructor and `setImageList` both
     * reset it to -1, so a count set for an older list never carries over to a new one.
     */
    private int mCount;

    public Item(int type, int inclusion, String bucketId, String name) {
        mType = type;
        mInclusion = inclusion;
        mBucketId = bucketId;
        mName = name;
        mCount = -1;
    }

    public void setImageList(IImageList list) {
        mImageList = list;
        mCount = -1;
    }

    public IImageList getImageList() {
        return mImageList;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

    public String getBucketID() {
        return mBucketId;
    }

    /**
     * Returns true for types 2 to 5. For example, TYPE_NORMAL_FOLDERS (5) gives true and
     * TYPE_ALL_VIDEOS (1) gives false.
     */
    public boolean needsBucketId() {
        return mType >= TYPE_CAMERA_IMAGES;
    }

    /**
     * Copies the metadata of each valid image into the shared selection map, keyed by its
     * full-size URI. An image that is already selected has its entry replaced, not added a second
     * time. Null or invalid images are skipped.
     */
    private void selectAll(Activity activity) {
        // add all the image to PhotoSelectorManager
        PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
        HashMap<Uri, Util.MediaImageInfo> map = photoSelMgr.getSelectedPhotos();

        for (int i = 0; i < mImageList.getCount(); i++) {
            IImage image = mImageList.getImageAt(i);
            if (image != null && image.isValid()) {
                Util.MediaImageInfo info = new Util.MediaImageInfo();
                info.id = image.getId();
                info.uri = image.fullSizeImageUri();
                info.dataPath = image.getDataPath();
                info.dateTaken = image.getDateTaken();
                info.mimeType = image.getMimeType();
                info.rotation = image.getDegreesRotated();
                info.title = image.getTitle();
                info.bucketID = mBucketId;
                map.put(image.fullSizeImageUri(), info);
            }
        }

    }

    /**
     * With `fast` set, the album size plus the current selection size is checked against
     * MAX_GALLERY_IMPORT_COUNT. For example, 5 images plus 3 already selected gives 8. If that
     * total is within the limit, everything is selected; if it is over, a toast is shown and false
     * is returned. Without `fast`, the gallery opens and the method returns true.
     */
    public boolean launch(Activity activity, boolean isEdit, boolean fast, boolean bSelected) {
        boolean retVal = true;
        int photos = PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT;
        PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
        LinkedHashMap<Uri, Util.MediaImageInfo> map = photoSelMgr
                .getSelectedPhotos();
        if (mImageList.getCount() + map.size() <= photos && fast) {
            selectAll(activity);
        } else if (fast && mImageList.getCount() + map.size() > photos) {
            String tip = activity.getString(R.string.err_too_many_photos,
                    PictureNoteGlobalDef.PHOTO_MAX_NUM);
            Toast.makeText(activity, tip, 2000).show();
            retVal = false;
        } else {
            Intent intent = new Intent(activity, ImageGallery.class);
            intent.putExtra("windowTitle", mName);
            intent.putExtra("mediaTypes",
                    getIncludeMediaTypes());
            // The bucket id is sent only for bucket-scoped types. The "all images" and "all
            // videos" entries leave it out so that the gallery is not filtered by bucket.
            if (needsBucketId()) {
                Log.d("IntentToImageGallery", "put BucketID:"
                        + mBucketId);
                intent.putExtra("bucketId", mBucketId);
            }
            intent.putExtra("album_selected_all", bSelected);
            // The caller's `onActivityResult` must check for request code 200 to receive the
            // gallery's result.
            activity.startActivityForResult(intent, 200);
        }
        return retVal;
    }

    /**
     * Returns true only when the selection is non-empty and this album has at least one image.
     * URIs that are not in the map are ignored by `remove`.
     */
    public boolean unselectAllImages() {
        boolean retVal = false;
        PhotoSelectorManager photoSelMgr = PhotoSelectorManager.getInstance();
        LinkedHashMap<Uri, Util.MediaImageInfo> map = photoSelMgr
                .getSelectedPhotos();

        if (map != null && (null == map || map.size() > 0)) {
            if (mImageList.getCount() > 0) {
                // remove all photos of this album from the selection
                for (int i = 0; i < mImageList.getCount(); i++) {
                    IImage image = mImageList.getImageAt(i);
                    if (image != null) {
                        map.remove(image.fullSizeImageUri());
                    }
                }
                retVal = true;
            }
        }

        return retVal;
    }

    public int getIncludeMediaTypes() {
        return convertItemTypeToIncludedMediaType(mType);
    }

    /**
     * TYPE_ALL_VIDEOS and TYPE_CAMERA_VIDEOS map to 4. Every other value maps to 1, including
     * TYPE_CAMERA_MEDIAS and TYPE_NONE.
     */
    public static int convertItemTypeToIncludedMediaType(int itemType) {
        switch (itemType) {
            case TYPE_ALL_VIDEOS:
            case TYPE_CAMERA_VIDEOS:
                return 4;
            default:
                return 1;
        }
    }
    
    /**
     * Only the image types 0 and 2 get the camera overlay. Videos, mixed media and normal folders
     * all get the folder overlay.
     */
    public int getOverlay() {
        switch (mType) {
        case TYPE_ALL_IMAGES:
        case TYPE_CAMERA_IMAGES:
            return R.drawable.ic_overlay_camera;
        default:
            return R.drawable.ic_overlay_folder;
        }
    }
}
