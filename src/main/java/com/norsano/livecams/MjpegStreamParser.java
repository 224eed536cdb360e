/*
 * Reads a multipart JPEG stream over HTTP on a background thread and passes each decoded frame to
 * a listener. start() first stops any current reader, then starts a new Run thread with the source
 * and listener set at that moment. Run parses each part's headers for Content-Length, reads
 * exactly that many bytes while reporting percent progress, decodes them and delivers the bitmap.
 * All three public calls and ended() are synchronized on the parser and share run and isRunning.
 * The identity check in ended() keeps a late-finishing old reader from clearing a newer one.
 */
package com.norsano.livecams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads an MJPEG stream (multipart/x-mixed-replace of JPEG parts, each with its Content-Length)
 * on its own thread and hands each decoded frame to the listener, until stop() or an error.
 */
public class MjpegStreamParser {

    private static final String TAG = "___MjpegStreamParser";

    /** True from start() until the run ends or stop() is called. */
    public volatile boolean isRunning = false;

    /**
     * Read only by start(), which copies source and listener into the new Run. Calling a setter
     * afterwards does not change a reader that is already running.
     */
    private String source;
    private MjpegStreamParserListener listener;
    private Run run;

    public void setSource(String source) {
        this.source = source;
    }

    public void setHandlerListener(MjpegStreamParserListener listener) {
        this.listener = listener;
    }

    /**
     * Stopping first means at most one Run is current, so setSource followed by start switches
     * streams. Set the source and listener before this call.
     */
    public synchronized void start() {
        stop();
        isRunning = true;
        run = new Run(source, listener);
        run.start();
    }

    public synchronized void stop() {
        isRunning = false;
        if (run != null) {
            run.cancel();
            run = null;
        }
    }

    /**
     * Called from the finally block of every Run. A cancelled Run can finish after start() has
     * already installed its successor, so only the current Run may clear run and isRunning.
     */
    private synchronized void ended(Run ended) {
        if (run == ended) {
            run = null;
            isRunning = false;
        }
    }

    private class Run extends Thread {
        private final String url;
        private final MjpegStreamParserListener listener;
        /**
         * Both fields are volatile because cancel() runs on the caller's thread while run() reads
         * them on the reader thread.
         */
        private volatile boolean cancelled = false;
        private volatile HttpURLConnection connection;

        Run(String url, MjpegStreamParserListener listener) {
            this.url = url;
            this.listener = listener;
        }

        /**
         * Interrupting does not unblock a socket read, but disconnecting the connection makes the
         * blocked read fail. cancelled is set first so that the resulting exception is not
         * reported as an error.
         */
        void cancel() {
            cancelled = true;
            interrupt();
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status other than 200 goes to the catch block and ends as onFrameError.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + connection.getResponseCode());
                }
                InputStream in = new BufferedInputStream(connection.getInputStream());
                // The loop ends only through cancellation or an exception; a stream that ends
                // normally also throws in readPartHeaders.
                while (!cancelled) {
                    int length = readPartHeaders(in);
                    listener.onFrameProgress(0);
                    // length is always positive here, because readPartHeaders rejects zero or
                    // missing lengths.
                    byte[] frame = new byte[length];
                    int received = 0;
                    int percent = 0;
                    while (received < length) {
                        int n = in.read(frame, received, length - received);
                        if (n < 0) {
                            throw new Exception("stream ended inside a frame");
                        }
                        received += n;
                        // Reports only when the whole percent rises. For example, with length 2000
                        // and a first read of 150 bytes, 15000/2000 gives 7, so 7 is reported. The
                        // long product keeps received*100 from overflowing on large frames.
                        if (received * 100L / length > percent) {
                            percent = (int) (received * 100L / length);
                            listener.onFrameProgress(percent);
                        }
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, length);
                    if (bitmap == null) {
                        throw new Exception("frame does not decode");
                    }
                    // A frame decoded after stop() is dropped, not delivered.
                    if (!cancelled) {
                        listener.onNextFrame(bitmap);
                    }
                }
            } catch (Exception e) {
                // Exceptions after cancel() are the expected result of disconnecting, so they are
                // neither logged nor reported.
                if (!cancelled) {
                    Log.e(TAG, "run", e);
                    listener.onFrameError();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                ended(this);
            }
        }
    }

    /**
     * Skips the boundary and reads one part's headers up to the blank line after them. Returns
     * its Content-Length.
     */
    private static int readPartHeaders(InputStream in) throws Exception {
        // -1 marks a part with no Content-Length seen yet. It and 0 both fail the check after the
        // loop.
        int length = -1;
        boolean inHeaders = false;
        while (true) {
            String line = readLine(in);
            if (line == null) {
                throw new Exception("stream ended");
            }
            // Blank lines before the first non-empty line, such as the CRLF after the previous
            // frame's bytes, are skipped. The boundary line itself sets inHeaders, so the first
            // blank line after it ends the headers. For "\r\n--b\r\nContent-Length: 5120\r\n\r\n"
            // this returns 5120.
            if (line.length() == 0) {
                if (inHeaders) {
                    break;
                }
                continue;
            }
            inHeaders = true;
            // The match ignores case. The 15 characters of "content-length:" are cut off before
            // parsing, and a non-numeric value throws, which ends the run.
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        if (length <= 0) {
            throw new Exception("part without Content-Length");
        }
        return length;
    }

    /**
     * Reads byte by byte up to LF and drops every CR. It returns null only when the stream ends
     * with nothing read, so a last line without LF is still returned. ISO-8859-1 turns each byte
     * into one character.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }
}
