/*
 * Shows one camera's live feed. onCreate builds a query from the camera id in the launching
 * intent, and loadCamera fetches the camera JSON on a worker thread and copies it into the static
 * camera object. A UI-thread block then fills in the title, like button, location line and action
 * buttons, and on the first load only it calls play. play prefers the MJPEG URL, whose frames come
 * back through the MjpegStreamParserListener callbacks into an ImageView drawn through a shared
 * Matrix that gestures, setImageCenter and fixImagePosition edit, and otherwise plays an MPEG URL
 * in the VideoView. Snapshots are requested by a flag that the next frame callback consumes.
 * onPause stops playback and drops the layout listener, while onResume leaves fullscreen, re-adds
 * the listener and restarts playback once data exists.
 */
package com.norsano.livecams;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.norsano.utils.Net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own stream listener and click listener, so the parser and every button report back
 * into this instance.
 */
public class CameraActivity extends AppCompatActivity implements MjpegStreamParserListener, View.OnClickListener {

    private static final String TAG = "___CameraActivity";

    /**
     * Static, so it outlives this instance; onCreate replaces it, the loader thread writes its
     * fields and UI-thread code reads them.
     */
    public static Camera camera = null;
    /**
     * Set by the first successful load. It limits the choice of viewer, the snapshot placeholder,
     * play and the location text to that load, so like reloads only refresh the title, buttons and
     * like state; onResume restarts play only after it is set.
     */
    boolean isCamData = false;
    /**
     * One parser per activity: play starts it and stop, called from onPause, stops it.
     */
    MjpegStreamParser mjpegStream = new MjpegStreamParser();

    private ImageView imageView;
    private VideoView videoView;
    ProgressBar progressBar;
    TextView infoTextView;
    Button snapshotButton;
    Button fullscreenButton;
    ImageButton fullscreenExitImageButton;
    Button likeButton;
    Button weatherButton;
    TextView progressTextView;
    FrameLayout imageFrameLayout;
    LinearLayout actionsLinearLayout;
    LinearLayout adsLinearLayout;
    AdView adView;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the snapshot permission
     * request.
     */
    private static final int REQUEST_CODE_SNAPSHOT = 17;
    /**
     * Set by a click or a permission grant and consumed on the UI thread by the next onNextFrame,
     * so the saved image is the first frame that arrives after the request.
     */
    boolean saveSnapshot = false;

    /**
     * Order matters: onRequestPermissionsResult checks only grantResults[0], which is the
     * READ_EXTERNAL_STORAGE entry.
     */
    String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Assumes the theme provides an action bar; the up arrow shown here is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A new Camera on every onCreate, so fields that loadCamera sets only when present start
        // from a new object rather than from a previous camera.
        camera = new Camera();

        setTitle("");

        // Permits every kind of main-thread work, so blocking work on the UI thread, such as the
        // synchronous file write in saveSnapshot, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        adsLinearLayout = findViewById(R.id.adsLinearLayout);
        imageFrameLayout = findViewById(R.id.imageFrameLayout);
        actionsLinearLayout = findViewById(R.id.actionsLinearLayout);

        videoView = findViewById(R.id.videoView);
        progressBar = findViewById(R.id.progressBar);
        // Action buttons start disabled. loadCamera's UI block enables them, and for snapshots so
        // does the first frame.
        weatherButton = findViewById(R.id.weatherButton);
        weatherButton.setOnClickListener(this);
        weatherButton.setEnabled(false);
        snapshotButton = findViewById(R.id.snapshotButton);
        snapshotButton.setOnClickListener(this);
        snapshotButton.setEnabled(false);
        fullscreenButton = findViewById(R.id.fullscreenButton);
        fullscreenButton.setOnClickListener(this);
        fullscreenButton.setEnabled(false);
        fullscreenExitImageButton = findViewById(R.id.fullscreenExitImageButton);
        fullscreenExitImageButton.setOnClickListener(this);
        fullscreenExitImageButton.setEnabled(false);
        // Visible only in fullscreen mode; fullscreen and fullscreenExit toggle it.
        fullscreenExitImageButton.setVisibility(View.GONE);
        likeButton = findViewById(R.id.likeButton);
        likeButton.setOnClickListener(this);
        likeButton.setEnabled(false);
        infoTextView = findViewById(R.id.infoTextView);
        infoTextView.setText("");
        progressTextView = findViewById(R.id.progressTextView);
        progressTextView.setText("");
        // Both viewers start hidden, and the first successful load makes one of them visible.
        videoView.setVisibility(View.GONE);
        // The prepared, completion and error listeners only hide the spinner that play shows on
        // the MPEG path.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                progressBar.setVisibility(View.GONE);

                // Returning false tells the media framework that the error was not handled here.
                return false;
            }
        });

        imageView = findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);

        // Drag and pinch zoom edit the shared matrix. Each gesture starts from a copy in
        // savedMatrix, and every move rebuilds matrix from that copy plus the total offset or
        // scale so far, so per-event errors do not add up.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView view = (ImageView) v;

                // handle touch events here
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        // Saves the current transform and the finger position; every later DRAG
                        // move is measured from these.
                        savedMatrix.set(matrix);
                        startPoint.set(event.getX(), event.getY());
                        mode = DRAG;

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:

                        // Lifting any finger ends the gesture, including the second finger of a
                        // pinch. The remaining finger then does nothing until a new ACTION_DOWN,
                        // and the image is snapped back inside the frame.
                        mode = NONE;

                        fixImagePosition();

                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:

                        // Zoom starts only when the fingers are more than 10 px apart, which also
                        // keeps oldDist, the divisor in the scale, away from zero.
                        oldDist = spacing(event);
                        if (oldDist > 10f) {
                            savedMatrix.set(matrix);
                            midPoint(midPoint, event);
                            mode = ZOOM;
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:

                        if (mode == DRAG) {
                            matrix.set(savedMatrix);
                            // Offset is the total movement since the down event, applied to the
                            // saved transform; e.g. down at (100,200) and now at (130,180) moves
                            // the image by (30,-20).
                            matrix.postTranslate(event.getX() - startPoint.x, event.getY()
                                    - startPoint.y);
                        } else if (mode == ZOOM) {
                            // Zoom
                            float newDist = spacing(event);
                            // Scale is the current finger spacing over the starting spacing, taken
                            // about the starting midpoint; e.g. 100 px growing to 150 px zooms
                            // 1.5x. No limit is applied here, and fixImagePosition refits the
                            // image when it ends up smaller than the frame in both directions.
                            if (newDist > 10f) {
                                matrix.set(savedMatrix);
                                float scale = (newDist / oldDist);
                                matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            }
                        }
                        break;
                }

                // Applied after every event, including events that left matrix unchanged.
                view.setImageMatrix(matrix);

                // Consuming ACTION_DOWN is what makes Android deliver the following move and up
                // events to this listener.
                return true; // indicate event was handled
            }

            /** Determine the space between the first two fingers */
            private float spacing(MotionEvent event) {
                // Only called while two pointers are down: on ACTION_POINTER_DOWN and on moves in
                // ZOOM mode, which is left when any finger lifts.
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }

            /** Calculate the mid point of the first two fingers */
            private void midPoint(PointF point, MotionEvent event) {
                // Writes into the caller's PointF rather than returning a new one.
                float x = event.getX(0) + event.getX(1);
                float y = event.getY(0) + event.getY(1);
                point.set(x / 2, y / 2);
            }
        });

        // Runs after each layout pass while registered, from onResume to onPause. It skips passes
        // during a gesture so a resize does not fight the fingers, recentres if the frame size
        // changed, and then clamps the image inside the frame.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mode == NONE) {
                    updateImagePos(false);
                    fixImagePosition();
                }
            }
        };

        // Without extras no camera is loaded and the screen keeps its empty, disabled state.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Bundle.getInt returns 0 when the key is missing.
            camera.id = extras.getInt("camera_id");

            // The query carries the camera id, the app version and package, the device id when
            // known, and the UI language; the text values go through Net.urlEncode.
            String url = "https://api.webcams.example/cameras/camera.php?id="+camera.id;

            url += "&appVersionCode="+ MainActivity.versionCode;
            url += "&appVersionName="+ Net.urlEncode(MainActivity.versionName);
            url += "&appSKU="+Net.urlEncode(MainActivity.packageName);
            if(MainActivity.device_uid!=null) {
                url += "&device_uid=" + Net.urlEncode(MainActivity.device_uid);
            }

            url += "&locale="+Net.urlEncode(getResources().getConfiguration().locale.getLanguage());
            loadCamera(url);
        }
    }

    /**
     * Shared by the first load and the like action. It fetches the camera JSON on a new thread,
     * copies it into the static camera and posts the UI updates. A null result or any exception
     * while parsing is only logged, which leaves the UI as it was.
     */
    void loadCamera(final String sUrl) {

        // Start thread:
        new Thread() {

            public void run() {

                // A blocking call, which is why this runs off the UI thread; a null result skips
                // everything below.
                String result = Net.getHttpContent(sUrl, Net.Encoding.AES);

                if (result != null) {

                    try {

                        JSONObject json = new JSONObject(result);

                        // name and the three url_* keys are required: getString throws when a key
                        // is absent, which ends the whole load in the outer catch.
                        camera.name = json.getString("name");

                        camera.url_jpeg = json.getString("url_jpeg");
                        // getString returns a JSON null as the text "null", so it is mapped to a
                        // Java null here; the next two URLs get the same treatment.
                        if (camera.url_jpeg != null && camera.url_jpeg.equals("null")) {
                            camera.url_jpeg = null;
                        }

                        camera.url_mjpeg = json.getString("url_mjpeg");
                        if (camera.url_mjpeg != null && camera.url_mjpeg.equals("null")) {
                            camera.url_mjpeg = null;
                        }

                        camera.url_mpeg = json.getString("url_mpeg");
                        if (camera.url_mpeg != null && camera.url_mpeg.equals("null")) {
                            camera.url_mpeg = null;
                        }

                        // Optional fields are reset first, so a reload that omits a key clears the
                        // old value rather than keeping it.
                        camera.likes = 0;
                        if(json.has("likes")) {
                            camera.likes = json.getInt("likes");
                        }

                        camera.isLike = false;
                        if(json.has("is_like")) {
                            // Only the value 1 counts as liked; any other number leaves the flag
                            // false.
                            if (json.getInt("is_like") == 1) {
                                camera.isLike = true;
                            }
                        }

                        camera.country = "";
                        if(json.has("country")) {
                            camera.country = json.getString("country");
                        }
                        camera.city = "";
                        if(json.has("city")) {
                            camera.city = json.getString("city");
                        }
                        camera.category = "";
                        if(json.has("category")) {
                            camera.category = json.getString("category");
                        }
                        camera.last_snapshot = null;
                        if(json.has("last_snapshot")) {
                            camera.last_snapshot = json.getString("last_snapshot");
                        }
                        camera.latitude = 0;
                        if (json.has("latitude")) {
                            camera.latitude = json.getDouble("latitude");
                        }
                        camera.longitude = 0;
                        if (json.has("longitude")) {
                            camera.longitude = json.getDouble("longitude");
                        }
                        camera.isPtz = false;
                        if(json.has("is_ptz")) {
                            if (json.getInt("is_ptz") == 1) {
                                camera.isPtz = true;
                            }
                        }
                        // The PTZ command and hourly history fields are assigned only when present
                        // and are never reset, so on a reload an absent key keeps the value from
                        // the earlier response.
                        if (json.has("move_home")) {
                            camera.move_home = json.getString("move_home");
                        }
                        if (json.has("move_stop")) {
                            camera.move_stop = json.getString("move_stop");
                        }
                        if (json.has("move_left")) {
                            camera.move_left = json.getString("move_left");
                        }
                        if (json.has("move_right")) {
                            camera.move_right = json.getString("move_right");
                        }
                        if (json.has("move_up")) {
                            camera.move_up = json.getString("move_up");
                        }
                        if (json.has("move_down")) {
                            camera.move_down = json.getString("move_down");
                        }
                        if (json.has("move_up_left")) {
                            camera.move_up_left = json.getString("move_up_left");
                        }
                        if (json.has("move_up_right")) {
                            camera.move_up_right = json.getString("move_up_right");
                        }
                        if (json.has("move_down_left")) {
                            camera.move_down_left = json.getString("move_down_left");
                        }
                        if (json.has("move_down_right")) {
                            camera.move_down_right = json.getString("move_down_right");
                        }
                        if (json.has("zoom_in")) {
                            camera.zoom_in = json.getString("zoom_in");
                        }
                        if (json.has("zoom_out")) {
                            camera.zoom_out = json.getString("zoom_out");
                        }
                        if (json.has("history_utc_0")) {
                            camera.history_utc_0 = json.getString("history_utc_0");
                        }
                        if (json.has("history_utc_1")) {
                            camera.history_utc_1 = json.getString("history_utc_1");
                        }
                        if (json.has("history_utc_2")) {
                            camera.history_utc_2 = json.getString("history_utc_2");
                        }
                        if (json.has("history_utc_3")) {
                            camera.history_utc_3 = json.getString("history_utc_3");
                        }
                        if (json.has("history_utc_4")) {
                            camera.history_utc_4 = json.getString("history_utc_4");
                        }
                        if (json.has("history_utc_5")) {
                            camera.history_utc_5 = json.getString("history_utc_5");
                        }
                        if (json.has("history_utc_6")) {
                            camera.history_utc_6 = json.getString("history_utc_6");
                        }
                        if (json.has("history_utc_7")) {
                            camera.history_utc_7 = json.getString("history_utc_7");
                        }
                        if (json.has("history_utc_8")) {
                            camera.history_utc_8 = json.getString("history_utc_8");
                        }
                        if (json.has("history_utc_9")) {
                            camera.history_utc_9 = json.getString("history_utc_9");
                        }
                        if (json.has("history_utc_10")) {
                            camera.history_utc_10 = json.getString("history_utc_10");
                        }
                        if (json.has("history_utc_11")) {
                            camera.history_utc_11 = json.getString("history_utc_11");
                        }
                        if (json.has("history_utc_12")) {
                            camera.history_utc_12 = json.getString("history_utc_12");
                        }
                        if (json.has("history_utc_13")) {
                            camera.history_utc_13 = json.getString("history_utc_13");
                        }
                        if (json.has("history_utc_14")) {
                            camera.history_utc_14 = json.getString("history_utc_14");
                        }
                        if (json.has("history_utc_15")) {
                            camera.history_utc_15 = json.getString("history_utc_15");
                        }
                        if (json.has("history_utc_16")) {
                            camera.history_utc_16 = json.getString("history_utc_16");
                        }
                        if (json.has("history_utc_17")) {
                            camera.history_utc_17 = json.getString("history_utc_17");
                        }
                        if (json.has("history_utc_18")) {
                            camera.history_utc_18 = json.getString("history_utc_18");
                        }
                        if (json.has("history_utc_19")) {
                            camera.history_utc_19 = json.getString("history_utc_19");
                        }
                        if (json.has("history_utc_20")) {
                            camera.history_utc_20 = json.getString("history_utc_20");
                        }
                        if (json.has("history_utc_21")) {
                            camera.history_utc_21 = json.getString("history_utc_21");
                        }
                        if (json.has("history_utc_22")) {
                            camera.history_utc_22 = json.getString("history_utc_22");
                        }
                        if (json.has("history_utc_23")) {
                            camera.history_utc_23 = json.getString("history_utc_23");
                        }
                        // The weather list is cleared and rebuilt on every load.
                        camera.weather.clear();
                        if (json.has("weather")) {
                            // A bad entry stops the loop in this inner catch. Entries already
                            // added stay, the rest are dropped, and the camera load continues.
                            try {
                                JSONArray weatherArr = json.getJSONArray("weather");
                                for (int i=0; i<weatherArr.length(); i++) {
                                    Weather weather = new Weather();
                                    JSONObject weatherJson = (JSONObject) weatherArr.get(i);
                                    // An entry without a date is still appended with its fields
                                    // left unset; when a date is present, every other key is
                                    // required.
                                    if (weatherJson.has("date")) {
                                        weather.date = weatherJson.getString("date");
                                        weather.icon = weatherJson.getString("icon");
                                        weather.descr = weatherJson.getString("descr");
                                        weather.temp_min = weatherJson.getInt("temp_min");
                                        weather.temp_max = weatherJson.getInt("temp_max");
                                        weather.wind_speed = weatherJson.getInt("wind_speed");
                                        weather.wind_direction = weatherJson.getInt("wind_direction");
                                        weather.precipitation = weatherJson.getInt("precipitation");
                                    }
                                    camera.weather.add(weather);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Exception", ex);
                            }
                        }

                        // All view changes are posted to the UI thread and read the camera fields
                        // this thread has just written.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setTitle(camera.name);

                                // Snapshot, fullscreen and weather controls depend only on an
                                // MJPEG URL; for cameras without one they stay as onCreate left
                                // them.
                                if(camera.url_mjpeg!=null && camera.url_mjpeg.length()>0) {
                                    snapshotButton.setEnabled(true);
                                    fullscreenButton.setEnabled(true);
                                    fullscreenExitImageButton.setEnabled(true);

                                    if(camera.weather.size()>0) {
                                        weatherButton.setVisibility(View.VISIBLE);
                                        weatherButton.setEnabled(true);
                                    } else {
                                        weatherButton.setVisibility(View.GONE);
                                        weatherButton.setEnabled(false);
                                    }
                                }

                                if(camera.isLike) {
                                    // Liked state shows the filled icon as the top compound
                                    // drawable, with green text.
                                    likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_like_my, 0, 0);
                                    likeButton.setTextColor(0xFF00CE7D);
                                } else {
                                    likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_like, 0, 0);
                                    likeButton.setTextColor(Color.WHITE);
                                }

                                if(camera.likes>0) {
                                    // Groups thousands, e.g. 1234567 becomes "1,234,567" and then
                                    // "1 234 567" when the default locale groups with commas. A
                                    // count of zero shows the localized like label instead.
                                    likeButton.setText(String.format("%,d", camera.likes).replace(',', ' '));
                                } else {
                                    likeButton.setText(getResources().getString(R.string.camera_action_like));
                                }

                                // Re-enabled on every successful load, which ends the disabled
                                // state set by the like click.
                                likeButton.setEnabled(true);

                                // First successful load only; like reloads skip this block.
                                if(isCamData==false) {
                                    isCamData = true;

                                    // VideoView is used only when there is an MPEG URL and no
                                    // MJPEG URL; otherwise the ImageView is shown, even when
                                    // neither URL exists.
                                    if (camera.url_mjpeg==null && camera.url_mpeg!=null) {
                                        imageView.setVisibility(View.GONE);
                                        videoView.setVisibility(View.VISIBLE);
                                    } else {
                                        imageView.setVisibility(View.VISIBLE);
                                        videoView.setVisibility(View.GONE);
                                    }

                                    // The last snapshot is fetched as a placeholder, and
                                    // ImageLoader shows it only if no live frame has arrived by
                                    // then.
                                    if (camera.last_snapshot!=null && camera.last_snapshot.length()>0) {
                                        ImageLoader task = new ImageLoader();
                                        task.execute(camera.last_snapshot);
                                    }

                                    play();

                                    // Builds "country, city" or either part alone, and hides the
                                    // line when both are empty.
                                    String location = "";

                                    if(camera.country!=null && camera.country.length()>0) {
                                        location += camera.country;
                                    }

                                    if(camera.city!=null && camera.city.length()>0) {
                                        location += (location.length()>0?", ":"")+camera.city;
                                    }

                                    if(location.length()>0) {
                                        infoTextView.setText(location);
                                    } else {
                                        infoTextView.setText("");
                                        infoTextView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                }
            }
        }.start();
    }

    //---image zoom and drag---//
    Matrix matrix = new Matrix();
    /**
     * matrix is the live image transform; savedMatrix holds the transform at gesture start and is
     * also overwritten by setImageCenter and fixImagePosition.
     */
    Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    static final int NONE = 0;
    /**
     * NONE between gestures, DRAG with one finger, ZOOM after a second finger lands far enough
     * away; layoutListener acts only in NONE.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // Remember some things for zooming
    PointF startPoint = new PointF();
    /**
     * startPoint is where the first finger went down, midPoint is the pinch centre and oldDist is
     * the finger spacing at pinch start.
     */
    PointF midPoint = new PointF();
    float oldDist = 1f;

    /**
     * True until the first frame and again after each play, so the next frame forces a recentre;
     * ImageLoader also reads it to decide whether its placeholder may still be shown.
     */
    boolean isFirstFrame = true;

    /**
     * Frame size at the last recentre; updateImagePos compares against these to detect a resize.
     */
    int imageFrameLayoutWidth = 0;
    int imageFrameLayoutHeight = 0;

    /**
     * Fits the whole image inside imageFrameLayout and centres it, dropping any zoom or pan.
     * Starting from identity, the scale is the smaller of frame size over intrinsic size on each
     * axis, applied about the origin, and the image is then shifted by half the leftover space,
     * rounded down. E.g. a 640x480 image in a 1080x1500 frame gives wScale 1.6875 and hScale
     * 3.125, so the scale is 1.6875, the size is 1080x810 and the shift is (0, 345).
     */
    void setImageCenter() {

        // Before the first frame or placeholder there is no drawable and nothing to fit.
        if(imageView.getDrawable()==null) {
            return;
        }

        // Resets both matrices to identity, so the saved gesture start is cleared as well.
        savedMatrix.reset();
        matrix.set(savedMatrix);
        float[] values = new float[9];
        matrix.getValues(values);

        float imageLeft = values[Matrix.MTRANS_X];
        float imageTop = values[Matrix.MTRANS_Y];
        float imageWidth = values[Matrix.MSCALE_X] * imageView.getDrawable().getIntrinsicWidth();
        float imageHeight = values[Matrix.MSCALE_Y] * imageView.getDrawable().getIntrinsicHeight();

        float wScale = (float)imageFrameLayout.getWidth() / imageView.getDrawable().getIntrinsicWidth();
        float hScale = (float)imageFrameLayout.getHeight() / imageView.getDrawable().getIntrinsicHeight();

        float scale;
        if(wScale<hScale) {
            scale = wScale;
        } else {
            scale = hScale;
        }

        // Applied to the view at once and then read back, so the centring uses the scaled size.
        matrix.postScale(scale, scale, 0, 0);
        imageView.setImageMatrix(matrix);

        matrix.getValues(values);

        imageLeft = values[Matrix.MTRANS_X];
        imageTop = values[Matrix.MTRANS_Y];
        imageWidth = values[Matrix.MSCALE_X] * imageView.getDrawable().getIntrinsicWidth();
        imageHeight = values[Matrix.MSCALE_Y] * imageView.getDrawable().getIntrinsicHeight();

        float centerX = (float) Math.floor((imageFrameLayout.getWidth() - imageWidth) / 2);
        float centerY = (float) Math.floor((imageFrameLayout.getHeight() - imageHeight) / 2);

        matrix.postTranslate(centerX, centerY);
        imageView.setImageMatrix(matrix);
    }

    /**
     * Snaps the image back after a gesture or layout pass. If the scaled image is smaller than the
     * frame in both directions it is refitted by setImageCenter, so zooming out below the fit
     * undoes the zoom. Otherwise one translation is applied: a gap at an edge is closed by moving
     * that edge to the frame edge, and on an axis where the image is shorter than the frame it is
     * centred instead.
     */
    void fixImagePosition() {

        float x;
        float y;

        if(imageView.getDrawable()==null) {
            return;
        }

        // Copies the live transform into savedMatrix; matrix itself does not change.
        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        float[] values = new float[9];
        matrix.getValues(values);

        float imageLeft = values[Matrix.MTRANS_X];
        float imageTop = values[Matrix.MTRANS_Y];
        float imageWidth = values[Matrix.MSCALE_X] * imageView.getDrawable().getIntrinsicWidth();
        float imageHeight = values[Matrix.MSCALE_Y] * imageView.getDrawable().getIntrinsicHeight();

        // Both sizes must be strictly smaller. An image exactly as wide as the frame, which is
        // what setImageCenter leaves for a width-limited fit, goes to the clamping branch.
        if(imageWidth<imageFrameLayout.getWidth() && imageHeight<imageFrameLayout.getHeight()) {
            setImageCenter();
        } else {

            // wScale < hScale means a fit is limited by width, so horizontal gaps are checked
            // first and the vertical correction comes along in the same translation; the else
            // branch does the same with the axes swapped.
            float wScale = (float)imageFrameLayout.getWidth() / imageView.getDrawable().getIntrinsicWidth();
            float hScale = (float)imageFrameLayout.getHeight() / imageView.getDrawable().getIntrinsicHeight();

            if(wScale<hScale) {

                // Gap on the left, so the left edge moves to 0. w is half the vertical leftover:
                // if positive the image is centred vertically, otherwise a top or bottom gap is
                // closed. E.g. in a 1000x800 frame, an image of 1200x600 at left 30 and top 50
                // gives x = -30, w = 100 and y = 50, ending at left 0 and top 100.
                if (imageLeft > 0) {

                    x = -1 * imageLeft;
                    y = 0;

                    float w = (float) Math.floor((imageFrameLayout.getHeight() - imageHeight) / 2);

                    if (w > 0) {
                        y = -1 * (imageTop - w);
                    } else if (w < 0 && imageTop > 0) {
                        y = -1 * imageTop;
                    } else if (w < 0 && (imageHeight + imageTop) < imageFrameLayout.getHeight()) {
                        y = imageFrameLayout.getHeight() - (imageHeight + imageTop);
                    }

                    matrix.postTranslate(x, y);
                    imageView.setImageMatrix(matrix);

                } else if ((imageWidth + imageLeft) < imageFrameLayout.getWidth()) {

                    // Gap on the right: shifts the image so its right edge meets the frame edge,
                    // with the same vertical rule as above.
                    x = imageFrameLayout.getWidth() - (imageWidth + imageLeft);
                    y = 0;

                    float w = (float) Math.floor((imageFrameLayout.getHeight() - imageHeight) / 2);

                    if (w > 0) {
                        y = -1 * (imageTop - w);
                    } else if (w < 0 && imageTop > 0) {
                        y = -1 * imageTop;
                    } else if (w < 0 && (imageHeight + imageTop) < imageFrameLayout.getHeight()) {
                        y = imageFrameLayout.getHeight() - (imageHeight + imageTop);
                    }

                    matrix.postTranslate(x, y);
                    imageView.setImageMatrix(matrix);

                } else if (imageTop > 0) {

                    // No horizontal gap but a gap on top: pulls the top edge to 0, or centres when
                    // the image is shorter than the frame. E.g. after setImageCenter leaves left
                    // 0, width 1080 and top 345 in a 1080x1500 frame, y = -345, then w = 345 makes
                    // y = 0, so nothing moves.
                    x = 0;
                    y = -1 * imageTop;

                    float w = (float) Math.floor((imageFrameLayout.getHeight() - imageHeight) / 2);

                    if (w > 0) {
                        y = -1 * (imageTop - w);
                    }

                    matrix.postTranslate(x, y);
                    imageView.setImageMatrix(matrix);

                } else if ((imageHeight + imageTop) < imageFrameLayout.getHeight()) {

                    // Gap at the bottom: moves the bottom edge down to the frame's bottom, or
                    // centres when the image is shorter than the frame.
                    x = 0;
                    y = imageFrameLayout.getHeight() - (imageHeight + imageTop);

                    float w = (float) Math.floor((imageFrameLayout.getHeight() - imageHeight) / 2);

                    if (w > 0) {
                        y = -1 * (imageTop - w);
                    }

                    matrix.postTranslate(x, y);
                    imageView.setImageMatrix(matrix);

                }

            } else {

                // Fit limited by height: vertical gaps are handled first, and the horizontal
                // centring or gap closing is applied in the same translation.
                if (imageTop > 0) {

                    x = 0;
                    y = -1 * imageTop;

                    float w = (float) Math.floor((imageFrameLayout.getWidth() - imageWidth) / 2);

                    if (w > 0) {
                        x = -1 * (imageLeft - w);
                    } else if (w < 0 && imageLeft > 0) {
                        x = -1 * imageLeft;
                    } else if (w < 0 && (imageWidth + imageLeft) < imageFrameLayout.getWidth()) {
                        x = imageFrameLayout.getWidth() - (imageWidth + imageLeft);
                    }

                    matrix.postTranslate(x, y);
                    imageView.setImageMatrix(matrix);

                } else if ((imageHeight + imageTop) < imageFrameLayout.getHeight()) {

                    x = 0;
                    y = imageFrameLayout.getHeight() - (imageHeight + imageTop);

                    float w = (float) Math.floor((imageFrameLayout.getWidth() - imageWidth) / 2);

                    if (w > 0) {
                        x = -1 * (imageLeft - w);
                    } else if (w < 0 && imageLeft > 0) {
                        x = -1 * imageLeft;
                    } else if (w < 0 && (imageWidth + imageLeft) < imageFrameLayout.getWidth()) {
                        x = imageFrameLayout.getWidth() - (imageWidth + imageLeft);
                    }

                    matrix.postTranslate(x, y);
                    imageView.setImageMatrix(matrix);

                } else if (imageLeft > 0) {

                    // Only a horizontal gap remains: closes it, or centres horizontally when the
                    // image is narrower than the frame.
                    x = -1 * imageLeft;
                    y = 0;

                    float w = (float) Math.floor((imageFrameLayout.getWidth() - imageWidth) / 2);

                    if (w > 0) {
                        x = -1 * (imageLeft - w);
                    }

                    matrix.postTranslate(x, y);
                    imageView.setImageMatrix(matrix);

                } else if ((imageWidth + imageLeft) < imageFrameLayout.getWidth()) {

                    x = imageFrameLayout.getWidth() - (imageWidth + imageLeft);
                    y = 0;

                    float w = (float) Math.floor((imageFrameLayout.getWidth() - imageWidth) / 2);

                    if (w > 0) {
                        x = -1 * (imageLeft - w);
                    }

                    matrix.postTranslate(x, y);
                    imageView.setImageMatrix(matrix);

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handle item selection
        switch (menuItem.getItemId()) {
            // The up arrow acts like Back, followed by an explicit finish.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Called only for configuration changes the activity declares it handles itself; otherwise
     * Android recreates it. Both portrait and landscape rebuild the banner so it is sized for the
     * new screen, and other changes leave the ads alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reloadAds();
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            reloadAds();
        }
    }

    /**
     * Hides the action bar and, only when an action bar exists, the status bar; also hides the
     * location line, the action row and the ads, leaving the stream and the exit button.
     */
    void fullscreen() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        infoTextView.setVisibility(View.GONE);
        actionsLinearLayout.setVisibility(View.GONE);
        hideAds();
        fullscreenExitImageButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses fullscreen; onResume calls it every time, so returning to the activity always
     * leaves fullscreen.
     */
    void fullscreenExit() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        infoTextView.setVisibility(View.VISIBLE);
        actionsLinearLayout.setVisibility(View.VISIBLE);
        showAds();
        fullscreenExitImageButton.setVisibility(View.GONE);
    }

    /**
     * Returns a directory path named after the package and ending in "/". It prefers the
     * SECONDARY_STORAGE environment variable when that names a directory and falls back to
     * EXTERNAL_STORAGE, creating directories as needed; it returns null only when creating the
     * fallback throws.
     */
    public static String getStoragePath() {

        String resPath = null;

        String storage = System.getenv("SECONDARY_STORAGE");

        if(storage != null){
            File storageDir = new File(storage);

            if(storageDir.isDirectory()) {
                resPath = storage + "/" + MainActivity.packageName + "/";

                try {
                    File storagePath = new File(resPath);
                    if (!storagePath.exists()) {
                        storagePath.mkdirs();
                    }
                    // If the secondary directory could not be created, resPath becomes null and
                    // the fallback below runs.
                    if (!storagePath.isDirectory()) {
                        resPath = null;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "getStoragePath", ex);
                    resPath = null;
                }
            }
        }

        if(resPath == null) {

            resPath = System.getenv("EXTERNAL_STORAGE") + "/" + MainActivity.packageName + "/";

            try {
                File storagePath = new File(resPath);
                if (!storagePath.exists()) {
                    storagePath.mkdirs();
                }
            } catch (Exception ex) {
                Log.e(TAG, "getStoragePath", ex);
                resPath = null;
            }
        }

        return resPath;
    }

    //region MjpegStream
    @Override
    public void onNextFrame(final Bitmap img) {

        // Parser callback for each decoded frame, posted to the UI thread. The frame replaces the
        // image and is saved if a snapshot was requested; the first frame after play also forces a
        // recentre, hides the spinner and enables snapshots.
        runOnUiThread(new Runnable() {
            public void run() {

                imageView.setImageBitmap(img);

                if(saveSnapshot) {

                    // Cleared before saving, so one request saves exactly one frame.
                    saveSnapshot = false;

                    saveSnapshot(img);
                }

                if(isFirstFrame) {
                    isFirstFrame = false;

                    updateImagePos(true);

                    progressBar.setVisibility(View.GONE);
                    snapshotButton.setEnabled(true);

                } else {
                    // Later frames recentre only if the frame layout has been resized.
                    updateImagePos(false);
                }
            }
        });
    }

    @Override
    public void onFrameError() {

        // A frame error only hides the spinner; nothing here restarts the stream.
        runOnUiThread(new Runnable() {
            public void run() {

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * loadingTime marks when the current frame's download began; prevPercent is the last reported
     * value, used to spot a new frame that did not report 0.
     */
    long loadingTime = 0;
    int prevPercent = 0;

    @Override
    public void onFrameProgress(final int percent) {

        runOnUiThread(new Runnable() {
            public void run() {

                // 0 marks a new frame and restarts the timer; the connecting label shows only
                // before the first frame.
                if(percent==0) {
                    loadingTime = System.currentTimeMillis();

                    if (isFirstFrame) {
                        progressTextView.setText(getResources().getString(R.string.camera_connecting));
                    } else {
                        progressTextView.setText("");
                    }

                } else if(prevPercent<=percent) {
                    // The elapsed time is cut to whole seconds by long division, e.g. 1999 ms
                    // gives 1 and 2999 ms gives 2.
                    long time = (System.currentTimeMillis() - loadingTime) / 1000;

                    // Percent is shown only for slow frames, after 2 whole seconds and below 100;
                    // e.g. 45 at 2.5 s shows "45%", while 45 at 1.9 s shows nothing.
                    if (time >= 2 && percent < 100) {

                        progressTextView.setText(percent + "%");
                    } else {
                        progressTextView.setText("");
                    }
                } else {

                    // A drop in percent is treated as a new frame starting, so the timer restarts.
                    loadingTime = System.currentTimeMillis();
                }

                prevPercent = percent;
            }
        });
    }
    //endregion

    void updateImagePos(boolean force) {

        // Acts only for MJPEG cameras. Because && binds before ||, it recentres when force is true
        // or when both the width and the height differ from the stored size, and ignores a change
        // in just one of them. The stored size is updated only when it recentres.
        if (camera.url_mjpeg!=null && camera.url_mjpeg.length()>0) {

            if(imageFrameLayoutWidth!=imageFrameLayout.getWidth() && imageFrameLayoutHeight!=imageFrameLayout.getHeight() || force==true) {

                imageFrameLayoutWidth = imageFrameLayout.getWidth();
                imageFrameLayoutHeight = imageFrameLayout.getHeight();

                setImageCenter();
            }
        }
    }

    /**
     * Starts whichever source loadCamera found, preferring MJPEG. For MJPEG it resets isFirstFrame
     * so the next frame recentres and enables snapshots, then registers this activity as the
     * parser's listener before starting it. For MPEG the VideoView listeners set in onCreate hide
     * the spinner. With neither URL nothing starts.
     */
    void play() {

        if (camera.url_mjpeg!=null && camera.url_mjpeg.length()>0) {

            progressBar.setVisibility(View.VISIBLE);
            isFirstFrame = true;

            mjpegStream.setSource(camera.url_mjpeg);
            mjpegStream.setHandlerListener(this);
            mjpegStream.start();

        } else if (camera.url_mpeg!=null && camera.url_mpeg.length()>0) {

            progressBar.setVisibility(View.VISIBLE);

            videoView.setVideoURI(Uri.parse(camera.url_mpeg));
            videoView.requestFocus();
            videoView.start();
        }
    }

    /**
     * Stops both players, whichever one play started.
     */
    void stop() {
        mjpegStream.stop();
        videoView.stopPlayback();
    }

    /**
     * Created in onCreate; onResume registers it and onPause removes it, so it does nothing while
     * paused.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    @Override
    public void onPause() {
        // Ads are paused and playback is stopped before the framework's pause.
        hideAds();
        stop();
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Always leaves fullscreen on resume, which also shows the banner unless ads are turned
        // off.
        fullscreenExit();

        imageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Restarts playback after a pause only once camera data exists and only if the parser is
        // not already running; before the first load, loadCamera's own call to play starts it.
        if (mjpegStream.isRunning==false && isCamData==true) {
            play();
        }
    }

    /**
     * Pauses the banner if one was created, then hides its container.
     */
    private void hideAds() {

        if(adView!=null) {
            adView.pause();
        }

        adsLinearLayout.setVisibility(View.GONE);
    }

    private void showAds() {

        // MainActivity.isHideAds turns ads off entirely.
        if(MainActivity.isHideAds==true) {

            hideAds();
        } else {

            adsLinearLayout.setVisibility(View.VISIBLE);

            // The first show looks up the layout's AdView and loads it once; later shows only
            // resume it.
            if (adView == null) {

                adView = findViewById(R.id.adView);

                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                adView.loadAd(adRequest);
            } else {
                adView.resume();
            }
        }
    }

    /**
     * Rebuilds the banner only if one already exists: the old view is removed from the container,
     * and a new SMART_BANNER AdView with a black background is added and loaded. Before the first
     * showAds it only makes the container visible.
     */
    private void reloadAds() {

        if(MainActivity.isHideAds==true) {

            hideAds();
        } else {

            adsLinearLayout.setVisibility(View.VISIBLE);

            if (adView != null) {

                adsLinearLayout.removeView(adView);
                adView = null;

                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setBackgroundColor(Color.BLACK);
                adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                adsLinearLayout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                adView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Arms the snapshot flag when the first result is granted and there is an MJPEG URL, so
        // the next frame is saved; in every other case the button is re-enabled.
        if (requestCode == REQUEST_CODE_SNAPSHOT && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && camera.url_mjpeg!=null && camera.url_mjpeg.length()>0) {

            snapshotButton.setEnabled(false);
            saveSnapshot = true;
        } else {
            snapshotButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View src) {
        switch (src.getId()) {
            case R.id.fullscreenButton:
                fullscreen();
                break;
            case R.id.fullscreenExitImageButton:
                fullscreenExit();
                break;
            case R.id.likeButton:

                // Liking needs a device id. The request adds a like flag to the query and reuses
                // loadCamera, whose reply refreshes the count and icon and re-enables the button;
                // until a load succeeds the button stays disabled.
                if(MainActivity.device_uid!=null) {

                    likeButton.setEnabled(false);

                    String url = "https://api.webcams.example/cameras/camera.php?id=" + camera.id + "&like&device_uid=" + Net.urlEncode(MainActivity.device_uid);
                    url += "&locale=" + Net.urlEncode(getResources().getConfiguration().locale.getLanguage());
                    loadCamera(url);
                }

                break;
            case R.id.snapshotButton:
                {
                    // Both storage permissions must already be granted; otherwise they are
                    // requested and onRequestPermissionsResult continues the flow. The button
                    // stays disabled while a snapshot is pending, and the save in saveSnapshot
                    // re-enables it.
                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            ) {
                        if (camera.url_mjpeg != null && camera.url_mjpeg.length() > 0) {

                            snapshotButton.setEnabled(false);
                            saveSnapshot = true;
                        }

                    } else {
                        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_SNAPSHOT);
                    }
                }
                break;
            case R.id.weatherButton:
                {
                    // Opens the weather screen without extras.
                    Intent intent = new Intent(this, WeatherActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Runs on the UI thread from onNextFrame. It writes the frame as a PNG named by the current
     * time into a fixed subfolder under getStoragePath, registers it in MediaStore with the camera
     * name and location, asks the media scanner to index it and shows a toast if compression
     * succeeded. The snapshot button is re-enabled in every case.
     */
    private void saveSnapshot(Bitmap img) {

        try {
            // Names change once per second, so two snapshots within the same second share a file
            // and the second overwrites the first.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String imageName = sdf.format(new Date());

            boolean imageSaved = false;

            // A null or recycled bitmap skips writing and registration; the button is still
            // re-enabled below.
            if(img!=null && !img.isRecycled()) {

                ContentResolver cr = getContentResolver();

                String storage = CameraActivity.getStoragePath() + "Live Camera Viewer" + "/";
                File storagePath = new File(storage);

                if (!storagePath.exists()) {
                    storagePath.mkdirs();
                }

                File imageFile = new File(storagePath, String.format("%s.png", imageName));

                FileOutputStream out = null;
                try {

                    out = new FileOutputStream(imageFile);
                    // Quality 100 is ignored for PNG, which is lossless; the result of compress
                    // alone decides whether the toast is shown.
                    imageSaved = img.compress(Bitmap.CompressFormat.PNG, 100, out);

                    if (out!=null) {
                        out.flush();
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to write the image to gallery", e);
                }

                // The media store entry is inserted even if the write above failed.
                ContentValues values = new ContentValues(8);
                    /*Content provider uses this Title while exposing the image.
                    In the worst case if DISPLAY_NAME is absent,
                    it uses this as display name for the image.
                    */
                values.put(MediaStore.Images.Media.TITLE, imageName);
                    //Display name for the images on their gallery
                values.put(MediaStore.Images.Media.DISPLAY_NAME, camera.name);

                // Same "country, city" text as the location line built in loadCamera.
                String location = "";

                if(camera.country!=null && camera.country.length()>0) {
                    location += camera.country;
                }

                if(camera.city!=null && camera.city.length()>0) {
                    location += (location.length()>0?", ":"")+camera.city;
                }

                //Display description for the images on their gallery
                values.put(MediaStore.Images.Media.DESCRIPTION, location);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // DATE_ADDED expects seconds, DATE_TAKEN milliseconds.
                long dateMillis = System.currentTimeMillis();
                values.put(MediaStore.Images.Media.DATE_ADDED, dateMillis / 1000);
                values.put(MediaStore.Images.Media.DATE_TAKEN, dateMillis);

                    /* Absolute path of the saved image file. */
                values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());

                    /* Register the image with the media store so the gallery shows it. */
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // Let the media scanner index the new file
                MediaScannerConnection.scanFile(CameraActivity.this,
                        new String[]{imageFile.getPath()}, new String[]{"image/png"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String s, Uri uri) {

                            }
                        });

            }

            if(imageSaved==true) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(CameraActivity.this, getResources().getString(R.string.title_snapshot), Toast.LENGTH_LONG).show();
                    }
                });
            }

        } catch (Exception ex) {
            Log.e(TAG, "saveSnapshot", ex);
        }

        // Runs after success or failure, ending the disabled state set by the click or the
        // permission grant.
        runOnUiThread(new Runnable() {
            public void run() {
                snapshotButton.setEnabled(true);
            }
        });
    }

    /**
     * Downloads the last snapshot off the UI thread to serve as a placeholder.
     */
    private class ImageLoader extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bm;

            try {
                // Any download or decode failure yields null, and decodeStream also returns null
                // for data it cannot decode.
                InputStream is = (InputStream) new URL(params[0]).getContent();
                bm = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                Log.e(TAG, "ImageLoader", e);
                bm = null;
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Shown only while no live frame has arrived, so a late placeholder never replaces
            // live frames. A null result clears the image, and setImageCenter then returns early.
            if (isFirstFrame) {

                imageView.setImageBitmap(result);

                updateImagePos(true);
            }
        }
    }
}
