/*
 * Fetches an image by URL off the main thread and shows it in a given ImageView, using a URL-keyed
 * bitmap cache kept for this class. The caller bundles the URL, the target view and a Handler into
 * ImageCardData. doInBackground saves that bundle in a field, and onPostExecute posts the view
 * update through the bundle's Handler instead of setting the image directly.
 */
package cards.baranka.data.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownloadImageTaskCard extends AsyncTask<DownloadImageTaskCard.ImageCardData, Void, Bitmap> {


    public static class ImageCardData {

        public ImageCardData(String url, ImageView imageView, Handler handler) {
            this.url = url;
            this.imageView = imageView;
            this.handler = handler;
        }

        public String url;
        public ImageView imageView;
        public Handler handler;

    }

    /**
     * Separate from the category task's cache, so the same URL may be decoded once by each of the
     * two task classes.
     */
    private static HashMap<String, Bitmap> bmpCache = new HashMap<>();

    ImageCardData imageData;

    protected Bitmap doInBackground(ImageCardData... params) {
        imageData = params[0];
        return download_Image(imageData.url);
    }

    /**
     * The bitmap may be null after a failed download, and setting null clears the view's image.
     */
    protected void onPostExecute(Bitmap bmp) {
        imageData.handler.post(new Runnable() {
            @Override
            public void run() {
                imageData.imageView.setImageBitmap(bmp);
            }
        });
    }

    private Bitmap download_Image(String url) {

        if (bmpCache.containsKey(url)){
            return bmpCache.get(url);
        }
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeStream(((HttpURLConnection) new URL(url).openConnection()).getInputStream());


            if (bm != null){
                bmpCache.put(url, bm);
            }

        } catch (Exception e) {
            Log.e("DownloadImageTask", "Impossible to load bitmap from url: " + url);
            e.printStackTrace();
        }

        return bm;
    };
}
