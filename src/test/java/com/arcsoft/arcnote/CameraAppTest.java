/*
 * Runs CameraApp the way a user reaches it, from a new note's page list, and checks the pages it
 * adds to the workspace. A test calls newNote and cameraButton first, which records the workspace
 * name in ws that pages() reads, then openCamera, which keeps the controller in screen and rewires
 * the picture callbacks to take bytes from frames. shoot queues frames, presses the shutter,
 * completes any focus request and waits for the cropped page, and the tests then check files, the
 * list rows, the database, tones and settings. Other tests cover flash, zoom and tap focus,
 * anti-shake bursts, the review round trip, back and low storage, rotation by device orientation,
 * and a device with no camera.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.arcsoft.arcnote.systemmgr.TouchEventDetectorTest;
import com.arcsoft.arcnote.widget.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/**
 * Page photos through the real CameraApp, started as the page list starts it. Robolectric's camera
 * hands the picture callbacks empty data, so each camera screen's callbacks get the JPEG frames
 * queued in {@link #frames} instead.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAppTest {
	/**
	 * Application context whose SettingFile preferences are written by settings before a camera
	 * starts and read back after one is destroyed.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * First in, first out: shoot appends and each wrapped picture callback removes the head, so
	 * one frame feeds one picture; remove() throws NoSuchElementException if the camera takes more
	 * pictures than were queued.
	 */
	private final Deque<byte[]> frames = new ArrayDeque<>();
	/**
	 * Set only by cameraButton from the camera intent's workspacename extra; pages() passes it on,
	 * so a test calls cameraButton before it counts pages.
	 */
	private String ws;
	/**
	 * Controller of the camera most recently started by openCamera, which tests use to pause, stop
	 * and destroy it.
	 */
	private ActivityController<CameraApp> screen;

	/**
	 * Resets the shared state between tests: storage mounted, note list managers destroyed, shadow
	 * camera info cleared and the record of played tones emptied.
	 */
	@Before
	public void setUp() {
		UtilsTest.mountStorage();
		NoteListManager.destroyAll();
		ShadowCamera.clearCameraInfo();
		ShadowToneGenerator.reset();
	}

	/** The camera settings as SettingPage stores them; flash mode 1 is off. */
	private void settings(boolean sound, boolean antiShake, int flashMode) {
		// commit() writes synchronously, so the camera started next reads these values; the keys
		// and the file name must match the ones the app reads.
		ctx.getSharedPreferences("SettingFile", 0).edit().putBoolean("default_camera_sound_mode", sound)
				.putBoolean("default_camera_anti_shake_mode", antiShake).putInt("default_camera_flash_mode", flashMode)
				.commit();
	}

	/** The note list's new note: its page list, once the note's folders exist. */
	private ActivityController<PageList> newNote() throws Exception {
		// setup() takes the note list through create, start and resume, so its new-note button is
		// laid out and can be found by its description.
		ActivityController<NoteListGP> notes = Robolectric.buildActivity(NoteListGP.class).setup();
		button(notes.get(), R.string.desc_new_note).performClick();
		Intent intent = shadowOf(notes.get()).getNextStartedActivity();
		// The list is paused as it would be once the page list covers it.
		notes.pause();
		ActivityController<PageList> list = Robolectric.buildActivity(PageList.class, intent).setup();
		// The page list's manager may be set only after setup returns, so this polls; until fails
		// after about fifteen seconds.
		until(() -> ReflectionHelpers.getField(list.get(), "mPageListMgr") != null);
		return list;
	}

	/** The page list's camera button; the list pauses under the camera. */
	private Intent cameraButton(ActivityController<PageList> list) {
		((View) list.get().findViewById(52).getParent()).performClick();
		// The camera is started for a result, so the request code is what the page list later
		// matches in onActivityResult.
		ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
		assertEquals(PictureNoteGlobalDef.REQUEST_CODE_OPEN_CAPTURE_USER, started.requestCode);
		// Paused like a real list under a full-screen camera; tests resume it later to see the
		// reload.
		list.pause();
		// Recorded so pages() can open the same workspace the camera writes to.
		ws = started.intent.getStringExtra("workspacename");
		return started.intent;
	}

	/** Starts the camera screen; its preview surface comes up and the 1 s start guard passes. */
	private CameraApp openCamera(Intent intent) throws Exception {
		// setup() creates and resumes the activity, so the fields wrapped below already hold the
		// activity's callbacks.
		screen = Robolectric.buildActivity(CameraApp.class, intent).setup();
		CameraApp app = screen.get();
		// Runs work the activity posted to the main looper during startup.
		idle();
		// Each real callback is wrapped so it receives the head of frames in place of the data the
		// shadow camera passes; the camera argument is handed through unchanged.
		for (String name : new String[] { "mPictureCallback", "mAntiShakingPictureCallback" }) {
			Camera.PictureCallback real = ReflectionHelpers.getField(app, name);
			ReflectionHelpers.setField(app, name,
					(Camera.PictureCallback) (empty, camera) -> real.onPictureTaken(frames.remove(), camera));
		}
		// Robolectric's fake holder does not create a surface on its own, so each registered
		// callback is told of creation, then a 320 by 426 change starts the preview.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface(app)))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 426);
		// The start guard reads the wall clock, not the looper's clock, so only a real sleep gets
		// past it.
		Thread.sleep(1000);
		return app;
	}

	/**
	 * The preview surface; its parent is the view that receives pinch and tap events in the flash
	 * test.
	 */
	private static SurfaceView surface(CameraApp app) {
		return ((CameraApp.Preview) ReflectionHelpers.getField(app, "mPreview")).getSurfaceView();
	}

	/**
	 * The device the activity opened, read from its mCamera field so the shadow can check
	 * parameters and focus requests.
	 */
	private static Camera camera(CameraApp app) {
		return ReflectionHelpers.getField(app, "mCamera");
	}

	/**
	 * Manager for the workspace named by ws; it returns nothing useful until cameraButton has set
	 * ws.
	 */
	private PageListManager pages() {
		return PageListManager.instanceNotCount(ws, null);
	}

	/**
	 * Writes a test photo to a temp file, with sheet passed to TestPhotos.write as given (null for
	 * frames without the sheet), and reads the bytes back.
	 */
	private static byte[] jpeg(int[] sheet, int orientation) throws Exception {
		File f = File.createTempFile("frame", ".jpg");
		TestPhotos.write(f.getPath(), sheet);
		// Only a positive orientation is written as the EXIF tag, so 0 leaves the frame untagged;
		// for example 6 is the tag the anti-shake test expects back as ORIENTATION_ROTATE_90.
		if (orientation > 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return Files.readAllBytes(f.toPath());
	}

	/** Shutter; the camera focuses, and the frames are taken; returns the new page once cropped. */
	private PageListItem shoot(CameraApp app, byte[]... shots) throws Exception {
		// The new page lands at this index: with 0 pages before it, the page is item 0 and the
		// count must reach 1.
		int before = pages().getPageNum();
		// Frames are queued before the click so they are already there when the callbacks run.
		frames.addAll(Arrays.asList(shots));
		button(app, R.string.desc_capture_photo).performClick();
		// The shutter may take the picture at once or only after a focus request; when the shadow
		// saw a request, a successful callback lets the capture go on.
		if (shadowOf(camera(app)).hasRequestedAutoFocus()) {
			shadowOf(camera(app)).invokeAutoFocusCallback(true, camera(app));
		}
		// A page with a file path means the cropped, flattened file has been written, not just the
		// original.
		until(() -> pages().getPageNum() == before + 1 && pages().getPageItemByIndex(before).getFilePath() != null);
		// Every queued frame was used, so a four-frame burst must have taken exactly four
		// pictures.
		assertTrue(frames.isEmpty());
		return pages().getPageItemByIndex(before);
	}

	/**
	 * Looks through the whole window for the view whose content description equals the string;
	 * null if none, so a click on it then throws.
	 */
	private static View button(Activity a, int description) {
		return find(a.getWindow().getDecorView(), a.getString(description));
	}

	/**
	 * Depth first in child order, checking a view before its children and returning the first
	 * match.
	 */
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
		// Sound on, anti-shake off, flash mode 1.
		settings(true, false, 1);
		ActivityController<PageList> list = newNote();
		Intent intent = cameraButton(list);
		assertEquals("com.arcsoft.arcnote.PageList", intent.getAction());
		assertTrue(intent.getBooleanExtra("page_list_exist", false));
		CameraApp app = openCamera(intent);
		// The done icon stays hidden until the session has a page.
		assertEquals(View.INVISIBLE, button(app, R.string.desc_camera_view_done_icon).getVisibility());

		PageListItem page = shoot(app, jpeg(TestPhotos.SHEET, 0));
		assertEquals(View.VISIBLE, button(app, R.string.desc_camera_view_done_icon).getVisibility());
		// Sound is on, so one shot plays exactly one beep.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertEquals(640, BitmapFactory.decodeFile(page.getOrgialFilePath()).getWidth());
		assertTrue(page.getOrgialFilePath().startsWith(UTILS.getOriginalImageDir(ws)));
		assertTrue(page.getCachePath().startsWith(UTILS.getCacheFileDir(ws)));
		assertTrue(new File(page.getCachePath()).exists());
		assertNotNull(page.getEditThumbBitmap());
		// The detected corners must lie within 4 px of the sheet's corners, which SHEET stores as
		// x, y pairs: corner i is at SHEET[2i], SHEET[2i+1].
		Point[] corners = page.getCropPoints();
		for (int i = 0; i < 4; i++) {
			assertEquals(TestPhotos.SHEET[2 * i], corners[i].x, 4);
			assertEquals(TestPhotos.SHEET[2 * i + 1], corners[i].y, 4);
		}
		assertTrue(page.getFilePath().startsWith(UTILS.getFileDir(ws)));
		// The flattened page should be about 402 px wide, give or take 4, with a near-white pixel
		// at (5, 5).
		Bitmap flat = BitmapFactory.decodeFile(page.getFilePath());
		assertEquals(402, flat.getWidth(), 4);
		assertTrue(TestPhotos.luma(flat, 5, 5) > 245);
		// The note list's record for this workspace id already counts the page before done is
		// pressed.
		assertEquals(1, NoteListManager.getInstance(ctx).getNoteItemByID(
				Integer.parseInt(intent.getStringExtra("workspaceid"))).getPageNum());

		// Done finishes the camera with RESULT_OK; resuming the list makes it reload, and the page
		// sits at row 1 of 3, between the list's other two rows.
		button(app, R.string.desc_camera_view_done_icon).performClick();
		idle();
		assertTrue(app.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
		list.resume();
		idle();
		DragListView rows = ReflectionHelpers.getField(list.get(), "mDragListView");
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals(page, rows.getAdapter().getItem(1));
		// The workspace database holds one row for the page and stores file names only, not full
		// paths, which name() strips to match.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(UTILS.getWorkSpaceDBDir(ws) + "listfiles.db", null,
				SQLiteDatabase.OPEN_READONLY);
				Cursor row = db.rawQuery("SELECT Orgpath, filepath, cache_path FROM listfiles", null)) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			assertEquals(Arrays.asList(name(page.getOrgialFilePath()), name(page.getFilePath()), name(page.getCachePath())),
					Arrays.asList(row.getString(0), row.getString(1), row.getString(2)));
		}
	}

	@Test
	public void flashZoomAndTapToFocus() throws Exception {
		// Sound off, anti-shake off, flash mode 0, which shows below as FLASH_MODE_ON at start.
		settings(false, false, 0);
		// Zoom support is set on the shadow camera's parameters before the activity opens the
		// camera, and the test relies on the activity's camera seeing these values.
		Camera device = Camera.open();
		Camera.Parameters zoomable = device.getParameters();
		zoomable.set("zoom-supported", "true");
		zoomable.set("max-zoom", "30");
		zoomable.set("zoom", "0");
		device.release();
		CameraApp app = openCamera(cameraButton(newNote()));
		Camera cam = camera(app);
		// One click on the flash control turns it from on to off.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, cam.getParameters().getFlashMode());
		((View) ReflectionHelpers.getField(app, "flash")).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());

		View preview = (View) surface(app).getParent();
		// A pinch: the second finger lands 100 px from the first, then moves to 200 px away,
		// doubling the span before both lift.
		touch(preview, MotionEvent.ACTION_DOWN, 100, 200);
		touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
		touch(preview, MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
		touch(preview, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
		touch(preview, MotionEvent.ACTION_UP, 100, 200);
		// twice the span zooms by half: (0 + 15) * 1.5 - 15
		assertEquals(7, cam.getParameters().getZoom());
		// The vertical seek bar follows the pinch's zoom of 7.
		VerticalSeekBar bar = (VerticalSeekBar) app.findViewById(R.id.vert_seekbar);
		assertEquals(7, bar.getProgress());
		// A touch at the top of the vertical bar jumps to the maximum zoom of 30.
		touch(bar, MotionEvent.ACTION_DOWN, 10, 0);
		touch(bar, MotionEvent.ACTION_UP, 10, 0);
		assertEquals(30, cam.getParameters().getZoom());
		// Neither the pinch nor the bar asked for focus.
		assertFalse(shadowOf(cam).hasRequestedAutoFocus());

		// A single tap asks for autofocus; focus areas use the camera's -1000 to 1000 range, so a
		// centre near 0, within 30, puts the area at the middle of the preview.
		touch(preview, MotionEvent.ACTION_DOWN, 160, 235);
		touch(preview, MotionEvent.ACTION_UP, 160, 235);
		assertTrue(shadowOf(cam).hasRequestedAutoFocus());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, cam.getParameters().getFocusMode());
		Rect area = cam.getParameters().getFocusAreas().get(0).rect;
		assertEquals(0, area.centerX(), 30);
		assertEquals(0, area.centerY(), 30);
		// Finishing focus alone adds no page; only the shutter does.
		shadowOf(cam).invokeAutoFocusCallback(true, cam);
		idle();
		assertEquals(0, pages().getPageNum());
		shoot(app, jpeg(TestPhotos.SHEET, 0));
		// Sound is off, so the shot plays no tone.
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		button(app, R.string.desc_camera_view_done_icon).performClick();
		idle();
		// Destroying the camera stores the flash state; the toggle to off is saved as mode 1, and
		// the page is kept because done was pressed.
		screen.pause().stop().destroy();
		assertEquals(1, ctx.getSharedPreferences("SettingFile", 0).getInt("default_camera_flash_mode", -1));
		assertEquals(1, pages().getPageNum());
	}

	@Test
	public void antiShakeTakesFourFramesKeepsTheSharpestAndTagsItsOrientation() throws Exception {
		// Sound on, anti-shake on, flash mode 0.
		settings(true, true, 0);
		CameraApp app = openCamera(cameraButton(newNote()));
		// The flash control is hidden while anti-shake is on.
		assertEquals(View.INVISIBLE, ((View) ReflectionHelpers.getField(app, "flash")).getVisibility());
		// Four frames for one shot: only the first carries orientation 6 and only the second holds
		// the sheet, so the kept photo takes its pixels from the second and its tag from the
		// first.
		PageListItem page = shoot(app, jpeg(null, 6), jpeg(TestPhotos.SHEET, 0), jpeg(null, 0), jpeg(null, 0));
		// one burst, one page: the session counts it once
		assertEquals(1, PictureNoteGlobalDef.CAMERA_IMAGE_COUNT);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(page.getOrgialFilePath())
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		Bitmap photo = BitmapFactory.decodeFile(page.getOrgialFilePath());
		// The point (320, 300) is bright only in the sheet frame, showing that frame was the one
		// kept.
		assertTrue(TestPhotos.luma(photo, 320, 300) > 200);
		// Flash mode 0 would mean on, yet the camera has flash off under anti-shake.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(app).getParameters().getFlashMode());
	}

	@Test
	public void reviewBackToTheCameraAndDoneReachThePageList() throws Exception {
		// Sound off, anti-shake off, flash mode 1.
		settings(false, false, 1);
		ActivityController<PageList> list = newNote();
		CameraApp app = openCamera(cameraButton(list));
		PageListItem first = shoot(app, jpeg(TestPhotos.SHEET, 0));
		// The preview icon starts CameraReview for a result.
		button(app, R.string.desc_enter_camera_preview).performClick();
		ShadowActivity.IntentForResult review = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(PictureNoteGlobalDef.REQUEST_CODE_OPEN_CAMERAREVIEW, review.requestCode);
		// the camera leaves at once and keeps its pages: the review's result has no one to go to,
		// and the review opens a new camera itself
		assertTrue(app.isFinishing());
		// The finishing camera is torn down before the review starts, as it would be on a device.
		screen.pause().stop().destroy();
		ActivityController<CameraReview> shown = Robolectric.buildActivity(CameraReview.class, review.intent).setup();
		// Real time so the review's own one-second guard has passed before the key.
		Thread.sleep(1000);
		// Back in the review starts a new camera with the CameraReview action and finishes the
		// review.
		shown.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Intent again = shadowOf(shown.get()).getNextStartedActivity();
		assertEquals("com.arcsoft.arcnote.CameraReview", again.getAction());
		assertTrue(shown.get().isFinishing());
		shown.pause().stop().destroy();

		// The second camera works on the same workspace, so its page follows the first.
		app = openCamera(again);
		PageListItem second = shoot(app, jpeg(TestPhotos.SHEET, 0));
		button(app, R.string.desc_enter_camera_preview).performClick();
		review = shadowOf(app).getNextStartedActivityForResult();
		screen.pause().stop().destroy();
		shown = Robolectric.buildActivity(CameraReview.class, review.intent).setup();
		((View) shown.get().findViewById(51).getParent()).performClick();
		assertTrue(shown.get().isFinishing());
		shown.pause().stop().destroy();

		// Resuming the list reloads it: four rows, with the two pages at rows 1 and 2 in shooting
		// order.
		list.resume();
		idle();
		DragListView rows = ReflectionHelpers.getField(list.get(), "mDragListView");
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals(first, rows.getAdapter().getItem(1));
		assertEquals(second, rows.getAdapter().getItem(2));
	}

	@Test
	public void backKeepsTheSessionsPagesAndAClosedCameraTakesThemBack() throws Exception {
		settings(false, false, 1);
		ActivityController<PageList> list = newNote();
		CameraApp app = openCamera(cameraButton(list));
		// This page is kept because back, unlike destroying the camera, returns RESULT_OK with the
		// session's pages.
		PageListItem kept = shoot(app, jpeg(TestPhotos.SHEET, 0));
		app.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(app.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
		screen.pause().stop().destroy();
		list.resume();

		app = openCamera(cameraButton(list));
		// A second session shoots a page from a frame without the sheet.
		PageListItem dropped = shoot(app, jpeg(null, 0));
		// Registers 100 blocks in all with 10 free and 10 available on external storage, so the
		// next shutter press is refused with the not-enough-space toast and no focus request.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		button(app, R.string.desc_capture_photo).performClick();
		assertFalse(shadowOf(camera(app)).hasRequestedAutoFocus());
		assertEquals(app.getString(R.string.toast_no_enough_space), ShadowToast.getTextOfLatestToast());
		// Closing the camera without done or back removes this session's pages: only the kept page
		// stays and the dropped page's original file is deleted.
		screen.pause().stop().destroy();
		assertEquals(Arrays.asList(kept), pages().getPageList());
		assertFalse(new File(dropped.getOrgialFilePath()).exists());
	}

	@Test
	public void pictureRotationFollowsHowTheDeviceIsHeld() throws Exception {
		settings(false, false, 1);
		// The same intent starts a camera for each case.
		Intent intent = cameraButton(newNote());
		// sensor degrees -> JPEG rotation; 0 and the gaps between the bands keep portrait
		int[][] cases = { { 0, 90 }, { 45, 90 }, { 100, 180 }, { 200, 270 }, { 260, 0 } };
		// Each case starts a fresh camera, reads the rotation it set, and destroys it so the next
		// case can open the device again.
		for (int[] c : cases) {
			((ExitApplication) ctx).setOrientation(c[0]);
			ActivityController<CameraApp> cam = Robolectric.buildActivity(CameraApp.class, intent).setup();
			assertEquals(c[1], camera(cam.get()).getParameters().getInt("rotation"));
			cam.pause().stop().destroy();
		}
	}

	/** A device with no camera: Camera.open() finds none. */
	@Implements(Camera.class)
	public static class NoCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			return null;
		}
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void theCameraClosesWithoutAnActionOrACamera() throws Exception {
		// A plain intent without an action makes the camera finish during create, before a camera
		// is needed.
		ActivityController<CameraApp> cam = Robolectric.buildActivity(CameraApp.class, new Intent(ctx, CameraApp.class))
				.create();
		assertTrue(cam.get().isFinishing());
		cam.destroy();

		// From the camera button, a device without a camera shows the no-camera error; its neutral
		// button finishes the activity once the looper runs.
		CameraApp app = Robolectric.buildActivity(CameraApp.class, cameraButton(newNote())).setup().get();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.err_has_no_camera), shadowOf(error).getMessage());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(app.isFinishing());
	}

	/** One touch event of one or two fingers at the given x, y pairs. */
	private static void touch(View v, int action, float... xy) {
		// The event is built by TouchEventDetectorTest.event from the action and the x, y pairs
		// and goes through the view's normal dispatch.
		v.dispatchTouchEvent(TouchEventDetectorTest.event(action, xy));
	}

	/**
	 * The bare file name, which is what the database stores.
	 */
	private static String name(String path) {
		return new File(path).getName();
	}

	/**
	 * Runs the tasks due now on the main looper.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the background tasks run, advancing the main looper's clock with them. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// At most 1500 rounds of a real 10 ms sleep and 10 ms of looper time, about fifteen
		// seconds; the final assert turns a timeout into a failure.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(done.getAsBoolean());
	}
}
