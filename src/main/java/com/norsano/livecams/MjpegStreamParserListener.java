package com.norsano.livecams;

import android.graphics.Bitmap;

/**
 * Called from MjpegStreamParser's reading thread.
 */
public interface MjpegStreamParserListener {
    void onNextFrame(Bitmap img);

    void onFrameError();

    /** 0 as a frame starts, then the percent of its Content-Length received. */
    void onFrameProgress(int percent);
}
