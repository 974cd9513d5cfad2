package com.soltevo.moha_lasquale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's (Shoutcast) server for its status page, /7.html on the stream's host and
 * port. The page's text is one line: current listeners, stream status, peak, max and unique
 * listeners, bitrate, then the song title (which may hold commas), e.g.
 * "3,1,5,32,4,128,Artist - Song". A page that is not that line, or a failed fetch, goes to
 * onMetadataError, with the stream URL in the message; the screen then records the URL in
 * lastBadHtml and stops asking.
 */
final class HtmlInfoTask extends MetadataTask<String> {

    HtmlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        String streamUrl = params[0];
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // the server sends its stream, not the page, to an agent that is no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                return parse(read(connection.getInputStream()), streamUrl);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return e;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static TrackMetadata parse(String page, String streamUrl) throws IOException {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7) {
                return new TrackMetadata(fields[6], Integer.parseInt(fields[0]),
                        Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                        Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                        Integer.parseInt(fields[5]));
            }
        } catch (NumberFormatException e) {
            // not the status line
        }
        throw new IOException("no status page at " + streamUrl);
    }
}
