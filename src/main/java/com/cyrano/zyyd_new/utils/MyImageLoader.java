/*
 * Displays images in ImageViews through the global Universal-Image-Loader instance. On first use
 * the instance is initialized with its disk cache in CacheUtils' image directory. The cache that
 * CacheUtils measures and clears is therefore the one being filled.
 */
package com.cyrano.zyyd_new.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载（Universal-Image-Loader），支持 http(s):// 和 file:// 地址。
 * ImageLoader 由 MainActivity 初始化；在它之前用到时按同样的配置初始化。
 */
public class MyImageLoader {

    private MyImageLoader() {
    }

    public static void loadBitmap(String uri, ImageView imageView, Context context) {
        loadBitmap(uri, imageView, context, 0);
    }

    /**
     * @param defaultRes 加载中、地址为空和加载失败时显示的图片，0 表示没有
     */
    public static void loadBitmap(String uri, ImageView imageView, Context context, int defaultRes) {
        // A null view is ignored. When no context is passed, the view's own context is used.
        if (imageView == null) {
            return;
        }
        ensureInited(context != null ? context : imageView.getContext());
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        if (defaultRes != 0) {
            builder.showImageOnLoading(defaultRes)
                    .showImageForEmptyUri(defaultRes)
                    .showImageOnFail(defaultRes);
        } else {
            // Without a placeholder, the view is cleared before loading so that a reused view does
            // not keep showing its previous image.
            builder.resetViewBeforeLoading(true);
        }
        ImageLoader.getInstance().displayImage(uri, imageView, builder.build());
    }

    private static synchronized void ensureInited(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // A null context with an uninitialized loader skips initialization here.
        if (imageLoader.isInited() || context == null) {
            return;
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .diskCache(new UnlimitedDiskCache(new CacheUtils(context).getImageCacheFile()))
                .build();
        imageLoader.init(config);
    }
}
