package com.media.musicplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.imaging.loader.cache.disk.naming.DiskFileNameGenerator;
import app.imaging.loader.cache.memory.impl.LimitedMemoryCache;
import app.imaging.loader.core.ImageDisplayOptions;
import app.imaging.loader.core.ImageLoadConfig;
import app.imaging.loader.core.ImageLoadManager;
import app.imaging.loader.core.display.FadeInDisplayer;
import app.imaging.loader.core.queue.TaskOrder;

import support.multidex.MultiDexInstaller;

import com.media.musicplayer.library.MediaUtils;

public class MyApplication extends Application {

    private void initImageLoader() {
        ImageDisplayOptions options = new ImageDisplayOptions.Builder()
                .cacheOnDisk(false)
                .cacheInMemory(true)
                .displayer(new FadeInDisplayer(400))
                .considerExifParams(true)
                .build();

        ImageLoadConfig.Builder b = new ImageLoadConfig.Builder(this);
        // Both caches are 50 * 1024 * 1024 = 52,428,800 bytes. LIFO loads the most recent request
        // first.
        b.threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LimitedMemoryCache(50 * 1024 * 1024))
                .diskCacheFileNameGenerator(new DiskFileNameGenerator())
                .threadPoolSize(3)
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(TaskOrder.LIFO)
                .defaultDisplayImageOptions(options);

        ImageLoadManager.getInstance().init(b.build());

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must install here, before onCreate and before any class from a secondary dex is
        // loaded.
        MultiDexInstaller.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = MediaUtils.getDefaultPreferences(this);
        // Defaults to true when the key is absent, and is only ever written as false.
        if (prefs.getBoolean("pref_first_launch", true)) {
            prefs.edit().putBoolean("pref_first_launch", false).apply();
        }
        initImageLoader();
    }
}
