/*
 * Runs one image download as an AsyncTask: doInBackground fetches and decodes off the main thread,
 * and each lifecycle step is forwarded to the matching callback method on the main thread.
 */
package jp.albevel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

/**
 * GETs the image at the URL given to execute() and hands it, decoded, to the callback: null when
 * it could not be loaded or decoded.
 */
public class AsyncBitmapLoader extends AsyncTask<String, Integer, Bitmap> {

    public interface AsyncCallback {
        void preExecute();
        void postExecute(Bitmap result);
        void progressUpdate(int progress);
        void cancel();
    }

    private AsyncCallback asyncCallback;

    public AsyncBitmapLoader(AsyncCallback asyncCallback) {
        this.asyncCallback = asyncCallback;
    }

    @Override
    protected void onPreExecute() {
        asyncCallback.preExecute();
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only the first URL is used. load gives null for a non-200 status, decodeByteArray
            // gives null for bytes it cannot decode, and any exception is printed and also ends as
            // null.
            byte[] body = AsyncJsonLoader.load(urls[0]);
            return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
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
    protected void onPostExecute(Bitmap result) {
        asyncCallback.postExecute(result);
    }

    @Override
    protected void onCancelled() {
        asyncCallback.cancel();
    }
}
