/*
 * Loads an image for an ImageView off the UI thread, turns it into a 100×100 masked picture and
 * caches it in a file named after the URL. doInBackground tries the cached file first; on a miss
 * it downloads, decodes, scales, applies the profile-picture mask and saves the result.
 * onPostExecute then runs on the UI thread, shows the bitmap if one was produced, hides the
 * optional progress view and notifies the optional listener. The bitmap is handed between the two
 * phases in the bmp field.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImage extends AsyncTask {
    private static final String TAG = "MINIMO_DOWNLOAD_IMAGE";

    private final ImageView image;
    private final View progBar;
    private final String url;
    /**
     * Set through setListener before the task runs; null means nobody is notified.
     */
    private IWaitingForAsync listener;
    /**
     * Written in doInBackground and read in onPostExecute; stays null when the URL is null or
     * loading fails.
     */
    private Bitmap bmp;

    public DownloadImage(String url, ImageView image) {
        this(url, image, null);
    }

    public DownloadImage(String url, ImageView image, View progBar) {
        this.image = image;
        this.url = url;
        this.progBar = progBar;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        if (url != null) {
            Log.d(TAG, "Downloading image from " + url);

            String fileName = urlToFileName(url);
            // A cached file holds the already masked image, so a hit skips the download and the
            // masking.
            this.bmp = Utils.getBmpFromFile(fileName);
            if (bmp == null) {
                try (InputStream in = new URL(url).openConnection().getInputStream()) {
                    this.bmp = BitmapFactory.decodeStream(in);
                    if (bmp == null) {
                        throw new IOException("Not an image: " + url);
                    }

                    // Scaled to the same 100×100 size as the mask, so index i in both pixel arrays
                    // refers to the same position.
                    this.bmp = Bitmap.createScaledBitmap(bmp, 100, 100, false);
                    int imageWidth = bmp.getWidth();
                    int imageHeight = bmp.getHeight();
                    int[] pixels = new int[imageWidth * imageHeight];
                    bmp.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

                    Bitmap maskBitmap = BitmapFactory.decodeResource(Common.context.getResources(), R.drawable.profile_picture_mask);
                    maskBitmap = Bitmap.createScaledBitmap(maskBitmap, 100, 100, false);
                    int maskWidth = maskBitmap.getWidth();
                    int maskHeight = maskBitmap.getHeight();

                    int[] mask = new int[maskWidth * maskHeight];
                    maskBitmap.getPixels(mask, 0, maskWidth, 0, 0, maskWidth, maskHeight);

                    // Apply the mask; pixels outside of it become transparent
                    for (int i = 0; i < pixels.length; ++i) {
                        if (i < mask.length) {
                            // Bitwise AND on each ARGB channel: a mask pixel of 0x00000000 makes
                            // the pixel fully transparent, and one of 0xFFFFFFFF keeps it as it
                            // is.
                            pixels[i] &= mask[i];
                        } else {
                            // Pixels past the end of the mask array are made transparent.
                            pixels[i] = 0x00000000;
                        }
                    }

                    // ARGB_8888 keeps the alpha channel that the mask produced.
                    this.bmp = Bitmap.createBitmap(pixels, imageWidth, imageHeight,
                            Bitmap.Config.ARGB_8888);

                    Utils.saveBmpToFile(bmp, fileName);
                } catch (IOException e) {
                    // If the connection fails or the content is no image, bmp stays null and
                    // nothing is cached.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // Runs on the UI thread, which is why the views are touched here and not in
        // doInBackground.
        if (image != null && bmp != null) {
            this.image.setImageBitmap(bmp);
            this.image.setVisibility(View.VISIBLE);
        }
        if (progBar != null)
            this.progBar.setVisibility(View.GONE);
        // o is the null returned by doInBackground, so listeners always receive null.
        if (listener != null)
            listener.onResult(o);
    }

    public DownloadImage setListener(IWaitingForAsync listener) {
        this.listener = listener;
        return this;
    }

    private String urlToFileName(String url) {
        return url.replaceAll("[:/.]{1,10}", "_");
    }
}
