/*
 * Sends one HitRequest by HTTP POST. send starts a thread, and post builds the payload once and
 * tries the URLs in array order, stopping at the first that returns any status. A Handler on the
 * main looper then calls the listener's onBytes, onResponse and onCompleted, in that order.
 */
package com.tornelor.fast.connection;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts a HitRequest on a background thread to each URL in turn until one answers, then reports to
 * the request's listener on the main thread.
 */
public class ConnectionSender {

    /**
     * Returns at once; a new thread is started for every request, and nothing limits how many run
     * together.
     */
    public static void send(final HitRequest request, final String[] urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(request, urls);
            }
        }).start();
    }

    private static void post(final HitRequest request, String[] urls) {
        String code = null;
        String answer = null;
        // Stays as this text when urls is empty, so the listener still hears a failure.
        String error = "no URL answered";
        try {
            byte[] payload;
            String contentType;
            // When both body and params are set, only body is sent; with neither set, formEncode
            // throws and the outer catch reports it.
            if( request.body != null ) {
                payload = request.body.getBytes(StandardCharsets.UTF_8);
                contentType = "application/json";
            } else {
                payload = formEncode(request.params).getBytes(StandardCharsets.UTF_8);
                contentType = "application/x-www-form-urlencoded";
            }
            // Only an exception moves on to the next URL: a 404 or 500 from the first one ends the
            // loop with that code and the error stream's text.
            for (String url : urls) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Each URL may take up to ten seconds to connect and ten more to answer before
                    // it counts as failed.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(payload);
                    }
                    int status = connection.getResponseCode();
                    InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
                    answer = (in != null) ? readAll(in) : "";
                    code = "" + status;
                    error = null;
                    connection.disconnect();
                    break;
                } catch (Throwable e) {
                    // Once every URL has failed, error holds the text of the last exception.
                    error = e.toString();
                }
            }
        } catch (Throwable e) {
            error = e.toString();
        }

        final String finalCode = code;
        // On failure the answer becomes the error text, so onBytes and onResponse get that text,
        // with a null code, while onCompleted gets a null result.
        final String finalAnswer = (error == null) ? answer : error;
        final String finalError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.listener.onBytes(finalAnswer.getBytes(StandardCharsets.UTF_8));
                request.listener.onResponse(finalCode, finalAnswer);
                request.listener.onCompleted((finalError == null) ? finalAnswer : null, finalError);
            }
        });
    }

    /**
     * key=value pairs joined by '&', each part URL-encoded.
     */
    private static String formEncode(String[] params) throws Exception {
        StringBuilder form = new StringBuilder();
        // A trailing key without a value is dropped: {"t","event","x"} gives t=event. URLEncoder
        // turns a space into '+'.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if( form.length() > 0 )
                form.append("&");
            form.append(URLEncoder.encode(params[i], "UTF-8"));
            form.append("=");
            form.append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return form.toString();
    }

    private static String readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        }
    }
}
