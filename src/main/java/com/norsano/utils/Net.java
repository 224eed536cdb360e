package com.norsano.utils;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * HTTP access to the camera API server. Answers asked for with Encoding.AES come as Base64 of a
 * 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text under KEY.
 */
public class Net {

    private static final String TAG = "___Net";

    public enum Encoding { NONE, AES }

    /**
     * System property that, when set (for example to http://127.0.0.1:8080), takes the place of
     * the scheme, host and port of every URL given to getHttpContent.
     */
    public static final String SERVER_PROPERTY = "livecams.server";

    /** AES-128 key shared with the camera API server. */
    public static final byte[] KEY = "LiveCamsApiKey16".getBytes();

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "urlEncode", e);
            return "";
        }
    }

    /**
     * GETs the URL and returns its body as text, decrypted for Encoding.AES. Returns null on any
     * failure: no connection, a status other than 200, or a body that does not decrypt.
     */
    public static String getHttpContent(String url, Encoding encoding) {
        HttpURLConnection connection = null;
        try {
            String server = System.getProperty(SERVER_PROPERTY);
            if (server != null && server.length() > 0) {
                url = server + new URL(url).getFile();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            byte[] data = body.toByteArray();
            if (encoding == Encoding.AES) {
                data = Base64.decode(data, Base64.DEFAULT);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                        new IvParameterSpec(Arrays.copyOf(data, 16)));
                data = cipher.doFinal(data, 16, data.length - 16);
            }
            return new String(data, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "getHttpContent " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
