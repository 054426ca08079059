/*
 * doInBackground fetches the whole status page, parse turns its single line into a StreamInfo, and
 * onPostExecute hands that to the callback. A network error, a non-200 reply and unreadable text
 * each become the empty instance rather than no result.
 */
package com.pribevia.radioapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live station's stream server for its status: the Shoutcast-style page /7.html at the
 * stream's host and port, whose body holds one line "current listeners,status,peak,max,unique,
 * bitrate,song title". The result goes to the callback; a status that cannot be had gives
 * StreamInfo.empty().
 */
public class StreamInfoTask extends MetadataTask<String, StreamInfo> {

    /**
     * Receives the stream server's status.
     */
    public interface Callback {
        void onStreamInfo(StreamInfo info);
    }

    private static final int TIMEOUT_MILLISECS = 10000;

    private final StreamInfoTask.Callback callback;

    public StreamInfoTask(StreamInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            // Keeps the stream's protocol, host and port and replaces only the path: a stream on
            // port 8000 at /stream gives the same host and port with /7.html. Without a port in
            // the URL, getPort is -1 and the protocol's default port is used.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Shoutcast servers send the status page only to browsers and the stream otherwise.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return parse(body.toString("UTF-8"));
        }
        catch (IOException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the status line from the page with its markup removed. The song title is the last
     * field and may itself hold commas.
     */
    static StreamInfo parse(String page) {
        // Tags are stripped, and the limit of 7 keeps commas inside the title. For example
        // "<body>5,1,12,100,9,128,Artist - Song, Live</body>" gives the fields 5, 1, 12, 100, 9,
        // 128 and "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, an empty page included, means there is no status line.
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            // Page order differs from constructor order: field 1 is the server status, 0 the
            // current listeners, 4 the unique listeners, 2 the peak, 3 the maximum and 5 the
            // bitrate, so the example above gives status 1, current 5 and unique 9.
            return new StreamInfo(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        }
        catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onStreamInfo(info);
    }
}
