/*
 * Turns an image URL into a shareable content URI. Picasso downloads the bitmap into a loader's
 * Target, the bitmap is saved as a PNG in the app cache, and a FileProvider URI for that file goes
 * to the loader's listener. Callers take the singleton, create an ImageUriLoader through it
 * because ImageUriLoader is an inner class, then pass that loader with the URL to getImageUri.
 * Each loader reports success or failure at most once.
 */
package com.syrafen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.syrafen.BuildConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    private static final ImageUtils ourInstance = new ImageUtils();

    public static ImageUtils getInstance() {
        return ourInstance;
    }

    private ImageUtils() {}

    public interface UriListener {
        /**
         * Notifies when a file uri has been loaded
         * @param uri file uri
         */
        void onUriLoaded(Uri uri);

        /**
         * Notifies when an error ocurred
         */
        void onUriLoadFail();
    }

    public class ImageUriLoader {
        private UriListener getImageUriListener;
        private Context getImageUriContext;
        /**
         * The first callback or stop clears this flag, so a loader tells its listener at most once
         * and gives no result if it is reused for a second URL.
         */
        private Boolean active = true;
        private String id;

        public ImageUriLoader(Context context, UriListener listener) {
            this.getImageUriListener = listener;
            this.getImageUriContext = context;
            this.id = this.toString();
        }

        public Context getGetImageUriContext() {
            return getImageUriContext;
        }

        final Target getImageUriTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (active) {
                    active = false;
                    // A null URI means the PNG could not be written, and that case is reported as
                    // a load failure.
                    Uri uri = getBitmapUri(getImageUriContext, bitmap);
                    if (uri == null) {
                        getImageUriListener.onUriLoadFail();
                    } else {
                        getImageUriListener.onUriLoaded(uri);
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if (active) {
                    active = false;
                    getImageUriListener.onUriLoadFail();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }
        };

        public Target getGetImageUriTarget() {
            return getImageUriTarget;
        }

        public void stop() {
            this.active = false;
        }
    }


    /**
     * Picasso loads in the background, so the result arrives later through the loader's Target and
     * not from this call.
     */
    public void getImageUri(ImageUriLoader loader, String url) {
        Picasso.with(loader.getGetImageUriContext())
                .load(url)
                .into(loader.getGetImageUriTarget());
    }


    /**
     * Every call writes to the same cache file, images/image.png, so each call replaces the
     * previous image. Returns null when the image can't be written.
     */
    public Uri getBitmapUri(Context context, Bitmap bmp) {
        try {
            File file = new File(context.getCacheDir(), "images");
            // The mkdirs result is ignored: if the directory can't be created, opening the stream
            // throws FileNotFoundException and the method returns null.
            file.mkdirs();
            FileOutputStream out = new FileOutputStream(file + "/image.png");
            boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            if (!written) {
                throw new IOException("Could not write " + file + "/image.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        File file = new File(context.getCacheDir(), "images");
        File newFile = new File(file, "image.png");
        // The authority is the application id plus .fileprovider, here
        // com.siembrawlmobile.newliferescue.fileprovider. It must match a declared FileProvider
        // whose paths cover this cache file.
        return FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", newFile);
    }
}
