/*
 * Drives one camera screen end to end against the camera API server through the UI. watch()
 * launches the list, taps a row, starts the CameraActivity that the tap requested and waits for
 * its record and first frame. The tests then check live frames, pausing, video-only cameras, touch
 * gestures on the image matrix, fullscreen, likes, snapshots and the weather screen.
 * LegacyMediaStore records what the snapshot inserts into the media store.
 */
package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The jobs of one camera: watch, zoom and drag, fullscreen, like, snapshot, weather. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from cleared static state, with Net pointed at the local server.
        AppHost.freshProcess();
    }

    /** Taps the list's row and waits for the camera's first live frame (or its video). */
    static ActivityController<CameraActivity> watch(int row) throws Exception {
        MainActivity main = AppHost.launch().get();
        ListJobsTest.tap(main.tableLayout.getChildAt(row));
        ActivityController<CameraActivity> camera = ListJobsTest.next(main, CameraActivity.class);
        // Waits until the record is loaded and either the camera has no MJPEG url (video only) or
        // isFirstFrame has been cleared by an arriving frame.
        AppHost.waitFor(() -> camera.get().isCamData && (camera.get().camera.url_mjpeg == null || !camera.get().isFirstFrame));
        return camera;
    }

    static Bitmap frame(CameraActivity camera) {
        return ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    static void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, one per pointer: four floats give two pointers with ids 0 and 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void watchingACameraShowsItsRecordThenLiveFrames() throws Exception {
        ActivityController<CameraActivity> controller = watch(0);
        CameraActivity camera = controller.get();
        assertEquals("Harbour View", camera.getTitle().toString());
        assertEquals("Norway, Bergen", camera.infoTextView.getText().toString());
        assertEquals("12", camera.likeButton.getText().toString());
        assertEquals(View.GONE, camera.progressBar.getVisibility());
        Bitmap first = frame(camera);
        // Waits for a new Bitmap object, then sameAs confirms that its pixels differ too, so the
        // stream really advanced.
        AppHost.waitFor(() -> frame(camera) != first);
        assertFalse(frame(camera).sameAs(first));
        assertEquals("", camera.progressTextView.getText().toString());

        // Pausing stops the MJPEG reader and resuming starts it again.
        controller.pause();
        assertFalse(camera.mjpegStream.isRunning);
        controller.resume();
        assertTrue(camera.mjpegStream.isRunning);
    }

    /**
     * Native graphics gives real text measurement, so the line counts below reflect actual
     * wrapping at 320dp width.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h640dp")
    public void anMpegOnlyCameraPlaysInTheVideoView() throws Exception {
        CameraActivity camera = watch(4).get();
        assertEquals("Charles Bridge", camera.getTitle().toString());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.imageView).getVisibility());
        assertFalse(camera.snapshotButton.isEnabled());
        // The disabled snapshot action is drawn in grey.
        assertEquals(0xFF808080, camera.snapshotButton.getCurrentTextColor());
        // on a 320dp screen each action's word stays on one line
        for (Button action : new Button[]{camera.snapshotButton, camera.fullscreenButton, camera.weatherButton}) {
            assertEquals(1, action.getLayout().getLineCount());
        }
    }

    @Test
    public void dragMovesAndPinchScalesTheImageThenReleaseSnapsItBack() throws Exception {
        CameraActivity camera = watch(0).get();
        // Pausing stops the stream first, so no new frame arrives while the gestures are measured.
        camera.onPause();
        ImageView image = (ImageView) camera.findViewById(R.id.imageView);
        Matrix fitted = new Matrix(image.getImageMatrix());
        float[] v = new float[9];

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // Dragging from (100,100) to (150,130) should shift the fitted translation by +50 in x and
        // +30 in y.
        touch(image, MotionEvent.ACTION_MOVE, 150, 130);
        image.getImageMatrix().getValues(v);
        float[] f = new float[9];
        fitted.getValues(f);
        assertEquals(f[Matrix.MTRANS_X] + 50, v[Matrix.MTRANS_X], 0.01);
        assertEquals(f[Matrix.MTRANS_Y] + 30, v[Matrix.MTRANS_Y], 0.01);
        touch(image, MotionEvent.ACTION_UP, 150, 130);
        // Lifting the finger restores exactly the fitted matrix.
        assertEquals(fitted, image.getImageMatrix());

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // The second pointer goes down at (200,100), so the span is 100. Moving the pointers to 50
        // and 250 makes it 200, which doubles the scale.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(image, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
        image.getImageMatrix().getValues(v);
        assertEquals(f[Matrix.MSCALE_X] * 2, v[Matrix.MSCALE_X], 0.01);
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100);
        image.getImageMatrix().getValues(v);
        // The doubled scale is kept once the second finger lifts.
        assertEquals(f[Matrix.MSCALE_X] * 2, v[Matrix.MSCALE_X], 0.01);
        // After the pinch, x translation is limited so the image, whose width is the bitmap width
        // times twice the fitted scale, still covers the frame. Its left edge is at most 0 and its
        // right edge at least the frame width.
        assertTrue(v[Matrix.MTRANS_X] <= 0 && v[Matrix.MTRANS_X] + 2 * frame(camera).getWidth() * f[Matrix.MSCALE_X] >= camera.imageFrameLayout.getWidth() - 0.01);
    }

    @Test
    public void fullscreenHidesBarsInfoAndAdsAndExitBringsThemBack() throws Exception {
        CameraActivity camera = watch(0).get();
        // Fullscreen hides the action bar, info, actions and ads, and shows the exit button.
        camera.fullscreenButton.performClick();
        AppHost.idle();
        assertFalse(camera.getSupportActionBar().isShowing());
        assertEquals(View.GONE, camera.infoTextView.getVisibility());
        assertEquals(View.GONE, camera.actionsLinearLayout.getVisibility());
        assertEquals(View.GONE, camera.adsLinearLayout.getVisibility());
        assertEquals(View.VISIBLE, camera.fullscreenExitImageButton.getVisibility());

        camera.fullscreenExitImageButton.performClick();
        AppHost.idle();
        assertTrue(camera.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, camera.infoTextView.getVisibility());
        assertEquals(View.VISIBLE, camera.actionsLinearLayout.getVisibility());
        assertEquals(View.VISIBLE, camera.adsLinearLayout.getVisibility());
        assertEquals(View.GONE, camera.fullscreenExitImageButton.getVisibility());
    }

    @Test
    public void likeTogglesThisDevicesLike() throws Exception {
        // Row 1's camera starts with 3 likes. A like from this device raises it to 4 and colours
        // the button green, and a second press takes it back to 3 in white. The button is disabled
        // while each request runs.
        CameraActivity camera = watch(1).get();
        assertEquals("3", camera.likeButton.getText().toString());
        camera.likeButton.performClick();
        AppHost.waitFor(() -> camera.likeButton.isEnabled());
        assertEquals("4", camera.likeButton.getText().toString());
        assertEquals(0xFF00CE7D, camera.likeButton.getCurrentTextColor());

        camera.likeButton.performClick();
        AppHost.waitFor(() -> camera.likeButton.isEnabled());
        assertEquals("3", camera.likeButton.getText().toString());
        assertEquals(0xFFFFFFFF, camera.likeButton.getCurrentTextColor());
    }

    @Test
    public void snapshotSavesTheNextFrameAsPng() throws Exception {
        // inserted is static, so it is cleared before the fake provider is registered under the
        // "media" authority.
        LegacyMediaStore.inserted.clear();
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        CameraActivity camera = watch(2).get();
        camera.snapshotButton.performClick();
        // Without the permission, the first press only asks for it; the second requested
        // permission is the write one.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(camera).getLastRequestedPermission().requestedPermissions[1]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(CameraActivity.getStoragePath() + "Live Camera Viewer");
        // The folder can already hold files from earlier runs, so the check counts one more file
        // than before.
        int before = folder.exists() ? folder.list().length : 0;
        camera.snapshotButton.performClick();
        assertFalse(camera.snapshotButton.isEnabled());
        // The button stays disabled until the saving toast appears.
        AppHost.waitFor(() -> "Snapshot saved".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(camera.snapshotButton.isEnabled());
        assertEquals(before + 1, folder.list().length);
        assertTrue(folder.list()[0].endsWith(".png"));
        // The media store row is named after the camera and points at the saved PNG file.
        assertEquals("Fjord Ferry", LegacyMediaStore.inserted.get(0).getAsString("_display_name"));
        assertTrue(LegacyMediaStore.inserted.get(0).getAsString("_data").endsWith(".png"));
    }

    @Test
    public void weatherListsTheForecastDaysInTheChosenUnits() throws Exception {
        CameraActivity camera = watch(0).get();
        // a like reloads the record; the forecast must not double
        camera.likeButton.performClick();
        AppHost.waitFor(() -> camera.likeButton.isEnabled());
        camera.likeButton.performClick();
        AppHost.waitFor(() -> camera.likeButton.isEnabled());

        camera.weatherButton.performClick();
        WeatherActivity weather = ListJobsTest.next(camera, WeatherActivity.class).get();
        assertEquals("Norway, Bergen", weather.getTitle().toString());
        assertEquals(3, weather.tableLayout.getChildCount());
        View row = weather.tableLayout.getChildAt(0);
        assertEquals("Friday", ListJobsTest.text(row, R.id.dayOfWeekTextView));
        assertEquals("18 December 2026", ListJobsTest.text(row, R.id.dateTextView));
        assertEquals("-2 °C", ListJobsTest.text(row, R.id.minTempTextView));
        assertEquals("4 °C", ListJobsTest.text(row, R.id.maxTempTextView));
        assertEquals("18 km/h", ListJobsTest.text(row, R.id.windSpeedTextView));
        // The wind direction image has an animation set on it.
        assertNotNull(row.findViewById(R.id.windDirectionImageView).getAnimation());
        ImageView icon = (ImageView) row.findViewById(R.id.imageView);
        AppHost.waitFor(() -> icon.getDrawable() != null);
        assertNotSame(View.GONE, icon.getVisibility());

        weather.findViewById(R.id.linkTextView).performClick();
        // The attribution link opens the browser through ACTION_VIEW.
        Intent link = shadowOf(weather).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.worldweatheronline.com/", link.getDataString());

        // restored in a new process, where no camera is loaded yet (streams of other screens still run)
        Camera loaded = CameraActivity.camera;
        // Clearing the static camera lets a rebuilt WeatherActivity show no rows instead of
        // failing. The finally block puts the camera back.
        CameraActivity.camera = null;
        try {
            assertEquals(0, Robolectric.buildActivity(WeatherActivity.class).create().start().resume().get().tableLayout.getChildCount());
        } finally {
            CameraActivity.camera = loaded;
        }
    }

    /**
     * The phone's media store as an app of targetSdkVersion 28 has it (legacy storage, where a row
     * may name its file); Robolectric's own refuses _data whatever the target.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Static so that the test can read what the activity inserted. The test clears it before
         * each use.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The returned uri ends with the row's position in inserted, starting at 1.
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
