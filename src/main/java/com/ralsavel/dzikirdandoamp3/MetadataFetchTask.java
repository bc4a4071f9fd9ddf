/*
 * Turns a stream url into the address of its server's /7.html page, downloads that page and parses
 * its comma-separated status line into a TrackMetadata. doInBackground keeps the url and an error
 * code in fields, and onPostExecute reads them afterwards. The codes are -2 for a network failure,
 * -1 for an HTML page in place of the status line, and -3 for too few fields or a field that is
 * not a number.
 */
package com.ralsavel.dzikirdandoamp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status line (/7.html) of a stream's server. On failure the listener gets
 * onError(url, code) and then onResult(TrackMetadata.empty()).
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    interface ResultListener {
        void onResult(TrackMetadata metadata);

        /**
         * Has an empty default body, so a listener that cares only about the result need not
         * implement it.
         */
        default void onError(String url, int code) {
        }
    }

    private final ResultListener listener;
    private String url;
    private int errorCode;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        url = params[0];
        String body;
        try {
            URL streamUrl = new URL(url);
            // Keeps the stream's scheme, host and port and replaces the path; a url with no port
            // gives -1, which means the scheme's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
            try {
                // Lines are joined without separators, so a line break inside the status line
                // disappears.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
                reader.close();
                body = text.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -2;
            return null;
        }

        // The status line is the whole content of <body>; any other markup means an HTML page.
        String lower = body.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // For example, "<html><body>3,1,9,50,7,128,Song</body></html>" becomes
        // "3,1,9,50,7,128,Song"; without both tags the whole text is kept.
        if (start >= 0 && end > start) {
            body = body.substring(start + "<body>".length(), end);
        }
        if (body.indexOf('<') >= 0) {
            errorCode = -1;
            return null;
        }

        // current listeners, stream status, peak, max, unique listeners, bitrate, song title
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            errorCode = -3;
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A failure reaches the listener twice, first as onError and then as an empty result, so
        // onResult is called on every outcome.
        if (metadata == null) {
            listener.onError(url, errorCode);
            listener.onResult(TrackMetadata.empty());
        } else {
            listener.onResult(metadata);
        }
    }
}
