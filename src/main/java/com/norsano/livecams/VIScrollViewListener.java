/*
 * A callback that receives each scroll offset change of a VIScrollView.
 */
package com.norsano.livecams;

public interface VIScrollViewListener {
    void onScrollChanged(VIScrollView scrollView, int x, int y, int oldx, int oldy);
}
