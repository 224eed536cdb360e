package com.norsano.livecams;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: mvn -q test-compile exec:exec [-Ddata=FILE]. Robolectric plays the phone; the
 * camera API server stand-in serves the data file. Prints what the camera list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost.freshProcess();
        MainActivity main = AppHost.launch().get();
        System.out.println("Camera list from " + System.getProperty("data", "stubs/cameras.tsv") + ":");
        for (int i = 0; i < main.tableLayout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) main.tableLayout.getChildAt(i);
            System.out.println(text(row, R.id.cameraName) + " | " + text(row, R.id.cameraLike) + " | " + text(row, R.id.cameraCountry));
        }
        AppHost.server.stop();
    }

    private static String text(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
