// Stand-in for xUtils' BitmapUtils, written for this app: shows a remote image in an ImageView through Universal-Image-Loader.
package com.lidroid.xutils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Cheap to create (the app makes one per list row); loading, caching and threading are left to
 * the process-wide Universal-Image-Loader, which MainActivity initialises. Before that, display()
 * leaves the view as it is.
 */
public class BitmapUtils {

    /**
     * Context is ignored here; xUtils's BitmapUtils builds its own bitmap caches from it.
     */
    public BitmapUtils(Context context) {
    }

    public void display(ImageView container, String uri) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (container != null && imageLoader.isInited()) {
            imageLoader.displayImage(uri, container);
        }
    }
}
