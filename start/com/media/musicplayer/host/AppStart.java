/*
 * The start: runs the app in Robolectric, its host here (see README). It does the host's part only:
 * fills the media provider stand-in from a folder of audio files laid out as Artist/Album/Title.ext
 * (-Dmusic.dir, default a few generated silent WAV files), grants storage permission as a user
 * would, launches SplashActivity and follows what it starts until MainActivity shows. It then prints
 * the titles that the songs tab lists and writes a screenshot to target/main-screen.png.
 * Not a test: it is run only by the README's start command.
 */
package com.media.musicplayer.host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.activity.SplashActivity;
import com.mp3player.equalizer.musicplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaHost host = MediaHost.install(app);
        String dir = System.getProperty("music.dir", "");
        // An empty or unset music.dir falls back to three generated WAV files under target/music.
        File music = dir.isEmpty() ? samples(new File("target/music")) : new File(dir);
        System.out.println("Scanned " + MediaHost.scan(app, music).size() + " files in " + music);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Up to 100 rounds. The sleep gives other threads real time, idleFor moves the main looper
        // clock 100 ms, and each round delivers started service intents, so a splash that waits on
        // loading or a delay can finish.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.runStartedServices();
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new IllegalStateException("SplashActivity did not open the main screen");
        }
        // Built from the splash's own intent, so any extras it set reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A fixed 40 rounds, about 2 s of real time, give the song list time to load and bind.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            host.runStartedServices();
        }

        View root = main.getWindow().getDecorView();
        RecyclerView list = root.findViewById(R.id.rv_list_songs);
        System.out.println("Songs tab lists " + list.getAdapter().getItemCount() + " songs:");
        // Only rows laid out on screen are children, so fewer titles may print than the adapter
        // count.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.song_title);
            System.out.println("  " + title.getText());
        }
        // Uses the decor view's laid-out size, which setup() has given it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static File samples(File root) throws Exception {
        // Three songs of 3, 4 and 5 s by two artists, in the Artist/Album/Title layout that scan
        // expects.
        MediaHost.writeWav(new File(root, "Ada Lovelace/Engines/Analytical Song.wav"), 3);
        MediaHost.writeWav(new File(root, "Ada Lovelace/Engines/Difference Waltz.wav"), 4);
        MediaHost.writeWav(new File(root, "Grace Hopper/Compilers/Nanosecond Blues.wav"), 5);
        return root;
    }
}
