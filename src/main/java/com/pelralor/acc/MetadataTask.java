package com.pelralor.acc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Looks up a live stream's status: it reads the status line that the stream's SHOUTcast server
 * serves at /7.html. Executed with the stream's URL.
 */
class MetadataTask extends TrackInfoTask {

    /**
     * Receives a live stream's status. On a failed lookup onError comes first, with the URL that
     * the task was executed with and an error code, then onResult with null.
     */
    interface ResultListener {
        void onResult(TrackData data);

        void onError(String url, int errorCode);
    }

    /** The server answered, but not with a status line (a lasting fault). */
    static final int ERROR_NO_STATUS = -1;
    /** The server did not answer in time (maybe a passing fault). */
    static final int ERROR_TIMEOUT = -2;
    /** The server can't be reached. */
    static final int ERROR_UNREACHABLE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final ResultListener resultListener;
    private String url;
    private int errorCode;

    MetadataTask(TrackInfoUrlTask.ResultHandler resultHandler) {
        super(resultHandler);
        this.resultListener = null;
    }

    MetadataTask(ResultListener resultListener) {
        super(null);
        this.resultListener = resultListener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends the stream itself, not the page, to a client that isn't a
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, count);
            }
            TrackData data = TrackData.parse(page.toString("UTF-8"));
            if (data == null) {
                errorCode = ERROR_NO_STATUS;
            }
            return data;
        } catch (SocketTimeoutException e) {
            errorCode = ERROR_TIMEOUT;
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        TrackData data = (TrackData) result;
        if (resultListener == null) {
            resultHandler.onTrackInfoResult(data);
            return;
        }
        if (data == null) {
            resultListener.onError(url, errorCode);
        }
        resultListener.onResult(data);
    }
}
