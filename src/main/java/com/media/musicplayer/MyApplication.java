/*
 * Process-wide Application subclass. It installs MultiDex as soon as the base context is attached,
 * clears the first-launch preference on creation and then sets up the global ImageLoader
 * singleton. The image configuration caches decoded bitmaps in an LRU memory cache, and by default
 * displays skip disk caching and fade in.
 */
package com.media.musicplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import androidx.multidex.MultiDex;

import com.media.musicplayer.library.MediaUtils;

public class MyApplication extends Application {

    /**
     * Default display options: bitmaps are kept in memory but not written to disk, fade in over
     * 400 ms and follow EXIF orientation.
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(false)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(400))
                .considerExifParams(true)
                .build();

        ImageLoaderConfiguration.Builder b = new ImageLoaderConfiguration.Builder(this);
        // 50 * 1024 * 1024 is 52,428,800 bytes, used for both the memory and the disk cache
        // limits. Three loader threads run at two below normal priority, and LIFO order loads the
        // most recently requested image first. Only one decoded size per image is kept in memory.
        b.threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LRULimitedMemoryCache(50 * 1024 * 1024))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .threadPoolSize(3)
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options);

        // init runs once per process here in onCreate, before any screen can ask the singleton for
        // an image.
        ImageLoader.getInstance().init(b.build());

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, which runs before onCreate, so that classes from
        // secondary dex files can load by the time application code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = MediaUtils.getDefaultPreferences(this);
        // The flag reads true when absent, so only the first launch finds it true and writes
        // false; apply saves it asynchronously.
        if (prefs.getBoolean("pref_first_launch", true)) {
            prefs.edit().putBoolean("pref_first_launch", false).apply();
        }
        initImageLoader();
    }
}
