package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.arcsoft.arcnote.widget.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Page photos through the real CameraApp, started as the page list starts it. Robolectric's camera
 * hands the picture callbacks empty data, so each camera screen's callbacks get the JPEG frames
 * queued in {@link #frames} instead.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAppTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Deque<byte[]> frames = new ArrayDeque<>();
	private String ws;

	@Before
	public void setUp() {
		UtilsTest.mountStorage();
		ShadowCamera.clearCameraInfo();
		ShadowToneGenerator.reset();
	}

	/** The camera settings as SettingPage stores them; flash mode 1 is off. */
	private void settings(boolean sound, boolean antiShake, int flashMode) {
		ctx.getSharedPreferences("SettingFile", 0).edit().putBoolean("default_camera_sound_mode", sound)
				.putBoolean("default_camera_anti_shake_mode", antiShake).putInt("default_camera_flash_mode", flashMode)
				.commit();
	}

	/** A new note from the note list: its page list, once the note's folders exist. */
	private ActivityController<PageList> newNote() throws Exception {
		Intent intent = new Intent(ctx, PageList.class).setAction("com.arcsoft.arcnote.NoteList")
				.putExtra("INTENT_bHasWorkSpace", false).putExtra("workspace_inited", false)
				.putExtra("catalog_id", "2183DEF5-6AAE-49A8-B057-71725C746B55");
		ActivityController<PageList> list = Robolectric.buildActivity(PageList.class, intent).setup();
		until(() -> ReflectionHelpers.getField(list.get(), "mPageListMgr") != null);
		return list;
	}

	/** The page list's camera button; the list pauses under the camera. */
	private Intent cameraButton(ActivityController<PageList> list) {
		((View) list.get().findViewById(52).getParent()).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
		assertEquals(8197, started.requestCode);
		list.pause();
		ws = started.intent.getStringExtra("workspacename");
		return started.intent;
	}

	/** Starts the camera screen; its preview surface comes up and the 1 s start guard passes. */
	private CameraApp openCamera(Intent intent) throws Exception {
		CameraApp app = Robolectric.buildActivity(CameraApp.class, intent).setup().get();
		idle();
		for (String name : new String[] { "mPictureCallback", "mAntiShakingPictureCallback" }) {
			Camera.PictureCallback real = ReflectionHelpers.getField(app, name);
			ReflectionHelpers.setField(app, name,
					(Camera.PictureCallback) (empty, camera) -> real.onPictureTaken(frames.remove(), camera));
		}
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface(app)))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 426);
		Thread.sleep(1000);
		return app;
	}

	private static SurfaceView surface(CameraApp app) {
		return ((CameraApp.Preview) ReflectionHelpers.getField(app, "mPreview")).getSurfaceView();
	}

	private static Camera camera(CameraApp app) {
		return ReflectionHelpers.getField(app, "mCamera");
	}

	private PageListManager pages() {
		return PageListManager.instanceNotCount(ws, null);
	}

	private static byte[] jpeg(int[] sheet, int orientation) throws Exception {
		File f = File.createTempFile("frame", ".jpg");
		TestPhotos.write(f.getPath(), sheet);
		if (orientation > 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return Files.readAllBytes(f.toPath());
	}

	/** Shutter; the camera focuses, and the frames are taken; returns the new page once cropped. */
	private PageListItem shoot(CameraApp app, byte[]... shots) throws Exception {
		int before = pages().getPageNum();
		frames.addAll(Arrays.asList(shots));
		button(app, R.string.desc_capture_photo).performClick();
		shadowOf(camera(app)).invokeAutoFocusCallback(true, camera(app));
		until(() -> pages().getPageNum() == before + 1 && pages().getPageItemByIndex(before).getFilePath() != null);
		assertTrue(frames.isEmpty());
		return pages().getPageItemByIndex(before);
	}

	private static View button(Activity a, int description) {
		return find(a.getWindow().getDecorView(), a.getString(description));
	}

	private static View find(View v, String description) {
		if (description.equals(v.getContentDescription())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), description);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void photoOfANewNoteBecomesACroppedPageInThePageList() throws Exception {
		settings(true, false, 1);
		ActivityController<PageList> list = newNote();
		Intent intent = cameraButton(list);
		assertEquals("com.arcsoft.arcnote.PageList", intent.getAction());
		assertTrue(intent.getBooleanExtra("page_list_exist", false));
		CameraApp app = openCamera(intent);
		assertEquals(View.INVISIBLE, button(app, R.string.desc_camera_view_done_icon).getVisibility());

		PageListItem page = shoot(app, jpeg(TestPhotos.SHEET, 0));
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertEquals(640, BitmapFactory.decodeFile(page.getOrgialFilePath()).getWidth());
		assertTrue(page.getOrgialFilePath().startsWith(UTILS.getOriginalImageDir(ws)));
		assertTrue(new File(page.getCachePath()).exists());
		assertNotNull(page.getEditThumbBitmap());
		Point[] corners = page.getCropPoints();
		for (int i = 0; i < 4; i++) {
			assertEquals(TestPhotos.SHEET[2 * i], corners[i].x, 4);
			assertEquals(TestPhotos.SHEET[2 * i + 1], corners[i].y, 4);
		}
		Bitmap flat = BitmapFactory.decodeFile(page.getFilePath());
		assertEquals(402, flat.getWidth(), 4);
		assertTrue(TestPhotos.luma(flat, 5, 5) > 245);
		assertEquals(1, NoteListManager.getInstance(ctx).getNoteItemByID(
				Integer.parseInt(intent.getStringExtra("workspaceid"))).getPageNum());

		button(app, R.string.desc_camera_view_done_icon).performClick();
		idle();
		assertTrue(app.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
		list.resume();
		idle();
		ViewGroup rows = ReflectionHelpers.getField(list.get(), "mDragListView");
		assertEquals(page, ((DragListView) rows).getAdapter().getItem(1));
		assertEquals(3, ((DragListView) rows).getAdapter().getCount());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(UTILS.getWorkSpaceDBDir(ws) + "listfiles.db", null,
				SQLiteDatabase.OPEN_READONLY);
				Cursor row = db.rawQuery("SELECT Orgpath, filepath, cache_path FROM listfiles", null)) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			assertEquals(Arrays.asList(name(page.getOrgialFilePath()), name(page.getFilePath()), name(page.getCachePath())),
					Arrays.asList(row.getString(0), row.getString(1), row.getString(2)));
		}
	}

	private static String name(String path) {
		return new File(path).getName();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the background tasks run, advancing the main looper's clock with them. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(done.getAsBoolean());
	}
}
