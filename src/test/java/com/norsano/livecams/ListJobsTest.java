/*
 * Drives the camera list screen and its search screens through taps, menu items and the activity
 * lifecycle against the camera API server. next() starts each activity that a tap asked for, with
 * the same intent, as Android would. Filters live in SearchActivity's static fields, so returning
 * to MainActivity with restart and resume makes it reload under them. Row names joined by names()
 * let a test compare a whole list at once.
 */
package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsano.utils.Net;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the camera list: list, next page, search and filters, bookmarks, exit. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String names(MainActivity main) {
        StringBuilder names = new StringBuilder();
        // Joins the camera names of all rows, each followed by ';', for comparing a whole list at
        // once.
        for (int i = 0; i < main.tableLayout.getChildCount(); i++) {
            names.append(text(main.tableLayout.getChildAt(i), R.id.cameraName)).append(';');
        }
        return names.toString();
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at (1,1) with the same time count as a click on the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Starts the activity that the last one asked for, as Android would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // The shadow records the intent the activity started; building the target with it passes
        // on its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void cameraListShowsTheFirstPageWithThumbnails() throws Exception {
        MainActivity main = AppHost.launch().get();
        // The first page holds 20 cameras.
        assertEquals(20, main.tableLayout.getChildCount());
        View first = main.tableLayout.getChildAt(0);
        assertEquals("Harbour View", text(first, R.id.cameraName));
        assertEquals("12 like", text(first, R.id.cameraLike));
        assertEquals("Norway, Bergen", text(first, R.id.cameraCountry));
        assertEquals("Fish Market", text(main.tableLayout.getChildAt(1), R.id.cameraName));
        ImageView thumbnail = (ImageView) first.findViewById(R.id.imageView);
        AppHost.waitFor(() -> thumbnail.getDrawable() != null);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void noAnswerFromTheServerShowsTheConnectionDialog() throws Exception {
        // Nothing listens on port 1 of the loopback address, so every request fails and the
        // connection dialog appears.
        System.setProperty(Net.SERVER_PROPERTY, "http://127.0.0.1:1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No connection", text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));

        // dismissed with the back key, the list stays usable: the next selection loads
        dialog.cancel();
        assertEquals(View.GONE, main.get().progressBar.getVisibility());
        System.setProperty(Net.SERVER_PROPERTY, AppHost.serverUrl());
        SearchActivity.search = "bergen";
        // Pausing and resuming reloads the list; the search "bergen" yields 2 cameras.
        main.pause().resume();
        AppHost.waitFor(() -> main.get().tableLayout.getChildCount() == 2);
    }

    @Test
    public void scrollingToTheBottomAddsTheNextPage() throws Exception {
        MainActivity main = AppHost.launch().get();
        main.scrollView.scrollTo(0, main.tableLayout.getHeight() - main.scrollView.getHeight());
        // Reaching the bottom appends the second page: 20 rows plus 4.
        AppHost.waitFor(() -> main.tableLayout.getChildCount() == 24);
        assertEquals("Karlovy Vary Colonnade", text(main.tableLayout.getChildAt(23), R.id.cameraName));
    }

    @Test
    public void searchWithTextAndTopLocalReloadsTheList() throws Exception {
        ActivityController<MainActivity> main = AppHost.launch();
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_search, 0);
        // The list is paused and stopped as it would be under the search screen.
        main.pause().stop();
        ActivityController<SearchActivity> search = next(main.get(), SearchActivity.class);
        search.get().localSwitch.setChecked(true);
        search.get().searchView.setQuery("bergen", true);
        // Submitting the query closes the search screen.
        assertTrue(search.get().isFinishing());
        main.restart().start().resume();
        AppHost.waitFor(() -> main.get().tableLayout.getChildCount() == 2);
        assertEquals("Harbour View;Fish Market;", names(main.get()));

        // reset clears every filter
        ActivityController<SearchActivity> again = Robolectric.buildActivity(SearchActivity.class).setup();
        assertEquals("bergen", again.get().searchView.getQuery().toString());
        shadowOf(again.get()).clickMenuItem(R.id.action_reset);
        assertEquals("", SearchActivity.search);
        // Reset clears the static flag and the switch.
        assertTrue(!SearchActivity.isLocal && !again.get().localSwitch.isChecked());
    }

    @Test
    public void categoryAndCountryRowsSetTheFilters() throws Exception {
        ActivityController<MainActivity> main = AppHost.launch();
        main.pause().stop();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();

        tap(search.get().findViewById(R.id.countryLayout));
        ActivityController<CountryActivity> countries = next(search.get(), CountryActivity.class);
        // The All row plus 3 countries.
        AppHost.waitFor(() -> countries.get().tableLayout.getChildCount() == 4);
        View czechia = countries.get().tableLayout.getChildAt(1);
        assertEquals("All countries", text(countries.get().tableLayout.getChildAt(0), R.id.nameTextView));
        assertEquals("Czechia", text(czechia, R.id.nameTextView));
        assertEquals("(7)", text(czechia, R.id.countTextView));
        tap(czechia);
        assertTrue(countries.get().isFinishing());
        // Restarting the search screen refreshes its views from the static filters.
        search.restart().start();
        assertEquals("Czechia", search.get().countryView.getText().toString());

        tap(search.get().findViewById(R.id.categoryLayout));
        ActivityController<CategoryActivity> categories = next(search.get(), CategoryActivity.class);
        // counts under the country filter: Cities 5, Mountains 1, Beaches 1
        AppHost.waitFor(() -> categories.get().tableLayout.getChildCount() == 4);
        // left and shown again, the screen shows the same rows once
        View firstRow = categories.get().tableLayout.getChildAt(0);
        // Leaving and returning makes the screen rebuild its rows. Once the first row has been
        // replaced, the count must still be 4, not 8.
        categories.pause().stop().restart().resume();
        AppHost.waitFor(() -> categories.get().tableLayout.getChildAt(0) != firstRow);
        assertEquals(4, categories.get().tableLayout.getChildCount());
        View mountains = categories.get().tableLayout.getChildAt(3);
        assertEquals("Mountains", text(mountains, R.id.nameTextView));
        assertEquals("(1)", text(mountains, R.id.countTextView));
        tap(mountains);
        search.restart().start();
        assertEquals("Mountains", search.get().categoryView.getText().toString());

        search.get().onBackPressed();
        main.restart().start().resume();
        // Czechia together with Mountains leaves a single camera.
        AppHost.waitFor(() -> main.get().tableLayout.getChildCount() == 1);
        assertEquals("Snezka Summit;", names(main.get()));
    }

    @Test
    public void categoriesWithNoAnswerStillOfferTheAllRow() throws Exception {
        // With no server reachable, only the All row is built.
        System.setProperty(Net.SERVER_PROPERTY, "http://127.0.0.1:1");
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        AppHost.waitFor(() -> categories.progressBar.getVisibility() == View.GONE);
        assertEquals(1, categories.tableLayout.getChildCount());
        assertEquals("All categories", text(categories.tableLayout.getChildAt(0), R.id.nameTextView));
    }

    @Test
    public void bookmarksListTheLikedCamerasAndWebcamsClearsTheFilters() throws Exception {
        ActivityController<MainActivity> main = AppHost.launch();
        // Likes cameras 4 and 9 for this device directly through the API, so the bookmarks list
        // has content.
        for (int id : new int[]{4, 9}) {
            assertNotNull(Net.getHttpContent("https://api.camfeed.example/cameras/camera.php?id=" + id + "&like&device_uid=" + AppHost.DEVICE_ID, Net.Encoding.AES));
        }
        NavigationView nav = (NavigationView) main.get().findViewById(R.id.nav_view);
        // chosen while the next page is still loading
        main.get().scrollView.scrollTo(0, main.get().tableLayout.getHeight() - main.get().scrollView.getHeight());
        nav.getMenu().performIdentifierAction(R.id.nav_bookmarks, 0);
        AppHost.waitFor(() -> main.get().tableLayout.getChildCount() == 2);
        assertEquals("Old Town Square;Zermatt Village;", names(main.get()));

        SearchActivity.search = "prague";
        // The webcams item clears the search text and the like filter and loads the full first
        // page.
        nav.getMenu().performIdentifierAction(R.id.nav_webcams, 0);
        AppHost.waitFor(() -> main.get().tableLayout.getChildCount() == 20);
        assertEquals("", SearchActivity.search);
        assertTrue(!SearchActivity.isLike);
        for (int id : new int[]{4, 9}) {
            // Liking again toggles both likes off, so the shared server leaves later tests with
            // the counts they expect.
            Net.getHttpContent("https://api.camfeed.example/cameras/camera.php?id=" + id + "&like&device_uid=" + AppHost.DEVICE_ID, Net.Encoding.AES);
        }
    }

    @Test
    public void backOnTheListAndDrawerExitAskForConfirmation() throws Exception {
        MainActivity main = AppHost.launch().get();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to close the app?", text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.dismiss();

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exit, 0);
        // The drawer's exit item opens a new confirmation dialog and does not finish the activity
        // by itself.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!main.isFinishing());
    }
}
