package jp.albevel.util;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the URL given to execute() and hands the body, parsed as a JSONObject, to the callback:
 * null when no answer came, the server answered with an error, or the body is not JSON.
 */
public class AsyncJsonLoader extends AsyncTask<String, Integer, JSONObject> {

    public interface AsyncCallback {
        void preExecute();
        void postExecute(JSONObject result);
        void progressUpdate(int progress);
        void cancel();
    }

    private AsyncCallback asyncCallback;

    public AsyncJsonLoader(AsyncCallback asyncCallback) {
        this.asyncCallback = asyncCallback;
    }

    /**
     * The body of a successful GET, or null on an HTTP error status.
     */
    static byte[] load(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    @Override
    protected void onPreExecute() {
        asyncCallback.preExecute();
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        try {
            byte[] body = load(urls[0]);
            return body == null ? null : new JSONObject(new String(body, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        asyncCallback.progressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        asyncCallback.postExecute(result);
    }

    @Override
    protected void onCancelled() {
        asyncCallback.cancel();
    }
}
