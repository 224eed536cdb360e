package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The parser against streams that the test serves; real decoding tells a broken part. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegStreamParserTest implements MjpegStreamParserListener {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final MjpegStreamParser parser = new MjpegStreamParser();
    private HttpServer server;

    @Override
    public void onNextFrame(Bitmap img) {
        events.add("frame " + img.getWidth());
    }

    @Override
    public void onFrameError() {
        events.add("error");
    }

    @Override
    public void onFrameProgress(int percent) {
        events.add(percent + "%");
    }

    @After
    public void tearDown() {
        parser.stop();
        server.stop(0);
    }

    private static byte[] jpeg(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "jpeg", out);
        return out.toByteArray();
    }

    /** Serves the parts (then ends, or keeps sending the last one while endless). */
    private void serve(boolean endless, byte[]... parts) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=b");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            try {
                for (int i = 0; i < parts.length || endless; i++) {
                    byte[] part = parts[Math.min(i, parts.length - 1)];
                    out.write(("--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + part.length + "\r\n\r\n").getBytes());
                    out.write(part);
                    out.write("\r\n".getBytes());
                    out.flush();
                    Thread.sleep(endless ? 20 : 0);
                }
            } catch (Exception closedByTheParser) {
                // the parser stopped
            }
            ex.close();
        });
        server.start();
        parser.setSource("http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mjpg");
        parser.setHandlerListener(this);
    }

    private void waitForEnd() throws Exception {
        for (int i = 0; i < 500 && parser.isRunning; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void framesComeInOrderWithProgressAndTheEndOfTheStreamIsAnError() throws Exception {
        serve(false, jpeg(10), jpeg(20), jpeg(30));
        parser.start();
        assertTrue(parser.isRunning);
        waitForEnd();
        assertFalse(parser.isRunning);
        List<String> frames = new CopyOnWriteArrayList<>();
        for (String event : events) {
            if (!event.endsWith("%") || event.equals("0%") || event.equals("100%")) {
                frames.add(event);
            }
        }
        assertEquals("[0%, 100%, frame 10, 0%, 100%, frame 20, 0%, 100%, frame 30, error]", frames.toString());
    }

    @Test
    public void aPartThatDoesNotDecodeIsAnError() throws Exception {
        serve(false, jpeg(10), "not a picture".getBytes(), jpeg(30));
        parser.start();
        waitForEnd();
        assertEquals("frame 10", events.get(2));
        assertEquals("error", events.get(events.size() - 1));
        assertFalse(events.contains("frame 30"));
    }

    @Test
    public void stopEndsTheRunAndStartBeginsANewOne() throws Exception {
        serve(true, jpeg(10));
        parser.start();
        for (int i = 0; i < 500 && !events.contains("frame 10"); i++) {
            Thread.sleep(10);
        }
        parser.stop();
        assertFalse(parser.isRunning);
        Thread.sleep(200);
        int count = events.size();
        Thread.sleep(200);
        assertEquals(count, events.size());
        assertFalse(events.contains("error"));

        parser.start();
        assertTrue(parser.isRunning);
        for (int i = 0; i < 500 && events.size() == count; i++) {
            Thread.sleep(10);
        }
        assertEquals("0%", events.get(count));
    }
}
