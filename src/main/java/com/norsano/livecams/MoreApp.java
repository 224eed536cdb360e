package com.norsano.livecams;

import android.widget.TableLayout;

/**
 * One app of the "more apps" list, with its store links. tableLayout holds its store rows when
 * it has more than one link.
 */
public class MoreApp {
    public int id;
    public String name;
    public String icon;
    public String os;
    public String install_google_play;
    public String install_amazon_appstore;
    public String install_direct;
    public String install_apple_appstore;
    public String install_windows_store;
    public TableLayout tableLayout;
}
