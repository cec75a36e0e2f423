/*
 * Locates the image cache directory used by the image loader, reports its size in megabytes and
 * empties it. Every method resolves the directory through getImageCacheFile. Size and clearing
 * therefore always act on the same place the loader writes to.
 */
package com.cyrano.zyyd_new.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 图片缓存目录的大小统计与清理
 */
public class CacheUtils {
    private static final String IMAGE_CACHE_DIR = "image_cache";

    private final Context context;

    public CacheUtils(Context context) {
        // Holding the application context keeps this object from keeping an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * 图片缓存目录（优先外部缓存目录），不存在时创建
     */
    public File getImageCacheFile() {
        // getExternalCacheDir returns null when external storage is not available, hence the
        // internal fallback.
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, IMAGE_CACHE_DIR);
        // If the chosen directory cannot be created, the internal cache directory is used instead.
        // The result of that second mkdirs is not checked.
        if (!dir.exists() && !dir.mkdirs()) {
            dir = new File(context.getCacheDir(), IMAGE_CACHE_DIR);
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 缓存大小，单位 MB
     */
    public double getCacheSize() {
        // For example, 3145728 bytes give 3.0, and the double keeps fractions such as 0.5 for
        // 524288 bytes.
        return sizeOf(getImageCacheFile()) / (1024.0 * 1024.0);
    }

    /**
     * 清空图片缓存（ImageLoader 的内存和磁盘缓存以及缓存目录里的文件），全部删除成功时返回 true
     */
    public boolean clearCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader's caches are cleared only once it has been initialized. The files are deleted
        // directly either way.
        if (imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        File dir = getImageCacheFile();
        boolean ok = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // &= keeps deleting the remaining entries after one failure, and the result is
                // false if any entry survived.
                ok &= delete(file);
            }
        }
        return ok;
    }

    /**
     * Recurses through directories. A listFiles call that returns null, as on an I/O error, counts
     * as zero bytes.
     */
    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /** Deletes a file, or a directory with everything in it; true when it is gone. */
    public static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    // Child results are ignored here. If a child remains, the parent's own delete
                    // fails, and that is the result returned.
                    delete(child);
                }
            }
        }
        // Also reports success when the file was already gone.
        return file.delete() || !file.exists();
    }
}
