/*
 * Downloads a provider category's photo on a background thread and gives the decoded bitmap to
 * that category on the main thread. doInBackground stores the category in a field that
 * onPostExecute reads later. Downloads go through a process-wide map from URL to bitmap, so each
 * URL is decoded only once.
 */
package cards.baranka.data.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import cards.baranka.data.dataModels.ApiResponseGetProviderCategories;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownloadImageTask extends AsyncTask<ApiResponseGetProviderCategories.ProviderCategory, Void, Bitmap> {


    /**
     * Shared by every task instance, and entries are never removed.
     */
    private static HashMap<String, Bitmap> bmpCache = new HashMap<>();

    ApiResponseGetProviderCategories.ProviderCategory category;

    protected Bitmap doInBackground(ApiResponseGetProviderCategories.ProviderCategory... params) {
        category = params[0];
        return download_Image(category.photo);
    }

    protected void onPostExecute(Bitmap bmp) {
        category.setIcon(bmp);
    }

    /**
     * Returns null when decoding fails or throws. Only non-null results are cached, so a failed
     * URL is fetched again next time.
     */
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
