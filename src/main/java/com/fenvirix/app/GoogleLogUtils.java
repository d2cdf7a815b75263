/*
 * Sends log text to a web form endpoint as a URL-encoded POST on a background AsyncTask, so
 * callers on the main thread do not wait on the network. logMSG hands six strings to the task; the
 * first fills one form field, and the other five are joined with no separator into a second field.
 * Errors are only logged, and the response body is never read.
 */
package com.fenvirix.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GoogleLogUtils {

    // This method submits data to Google Form
    public static void logMSG(String APIResponses, String UUIDs, String activeCode, String dates, String APP_VERSION, String m5Dates) {
        // Run this in background (important)
        new LogToSheetTask().execute(APIResponses, UUIDs, activeCode, dates, APP_VERSION, String.valueOf(m5Dates));
    }

    private static class LogToSheetTask extends AsyncTask<String, Void, Void> {

        private final String FORM_URL =
                "https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/formResponse";


        @Override
        protected Void doInBackground(String... params) {
            String APIResponses =  params[0];
            String UUIDs =  params[1];
            String activeCode =  params[2];
            String dates =  params[3];
            String APP_VERSION =  params[4];
            String m5Dates =  params[5];


            try
            {
                URL url = new URL(FORM_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // With LoginActivity's call, the second field becomes ", activeCode :ABC, uuid :
                // U, date: D, repo uuid: U". String.valueOf turns a null first value into the text
                // "null", and the concatenation does the same for the other values.
                String data = "entry.1957111521=" + URLEncoder.encode(String.valueOf(APIResponses), "UTF-8") +
                        "&entry.1229239150=" + URLEncoder.encode(UUIDs + activeCode + dates + APP_VERSION + m5Dates, "UTF-8");

                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = data.getBytes(StandardCharsets.UTF_8);
                    os. write(input, 0, input.length);
                }

                // Reading the response code makes the connection send the request and wait for the
                // reply; the code itself is discarded.
                conn.getResponseCode();

                conn.disconnect();

            }
            catch (Exception e)
            {
                // Any exception, including a bad URL or an I/O error, is logged and swallowed;
                // with printLog's own prefix the line reads "Api Error:: Api Error: <message>".
                printLog("TAG@@@", "Api Error: " + e.getMessage());
            }
            return null;
        }

        private void printLog(String TAG, String msg)
        {
            Log.d(TAG, "Api Error:: " + msg);
        }

    }
}
