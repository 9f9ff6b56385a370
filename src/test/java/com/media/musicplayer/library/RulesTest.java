/*
 * Checks small rules directly: MediaUtils time formatting and seek arithmetic,
 * PlayerState.rebuildShuffleOrder, Song date comparison, and the timer and edit dialogs in
 * Dialogs. The pure methods are called with fixed numbers. The dialog tests launch main, open the
 * dialog, drive its views and read results from preferences and toasts.
 */
package com.media.musicplayer.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.media.musicplayer.AppTestCase;
import com.media.musicplayer.model.Song;
import com.mp3player.equalizer.musicplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

public class RulesTest extends AppTestCase {

    @Test
    public void formatTimeOmitsZeroHoursAndTruncates() {
        // 999 ms truncates to 0 s, giving "00:00"; 125000 is 2 min 5 s. 3725999 is 1 h 2 min 5 s,
        // with the hour unpadded and left out when zero.
        assertEquals("00:00", MediaUtils.formatTime(999));
        assertEquals("02:05", MediaUtils.formatTime(125_000));
        assertEquals("1:02:05", MediaUtils.formatTime(3_725_999));
        assertEquals("10:00:00", MediaUtils.formatTime(36_000_000));
    }

    @Test
    public void seekMathWorksInWholeSeconds() {
        // Works in whole seconds: 90500 becomes 90 and 181999 becomes 181, and 90×100/181 = 49.7
        // truncates to 49. scaleByPercent(50, 185400) takes 185 s × 50 / 100 = 92 s, returned as
        // 92000 ms.
        assertEquals(49, MediaUtils.percentage(90_500, 181_999));
        assertEquals(100, MediaUtils.percentage(2_000, 2_000));
        assertEquals(92_000, MediaUtils.scaleByPercent(50, 185_400));
        assertEquals(2_000, MediaUtils.scaleByPercent(100, 2_000));
    }

    @Test
    public void shuffleOrderLeavesOutCurrentSong() {
        // Five songs at indexes 0 to 4. The last constructor argument is the value the date
        // comparison uses below.
        for (int i = 0; i < 5; i++) PlayerState.queue.add(new Song(i, "s" + i, "", "", "", 0, 0, 0, i));
        PlayerState.isShuffleOn = true;
        PlayerState.currentIndex = 2;
        // With index 2 current, the order holds the other four indexes. With -1 it holds all five,
        // and with shuffle off it is empty.
        PlayerState.rebuildShuffleOrder();
        assertEquals(4, PlayerState.shuffleOrder.size());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 3, 4)), new HashSet<>(PlayerState.shuffleOrder));
        PlayerState.currentIndex = -1;
        PlayerState.rebuildShuffleOrder();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(PlayerState.shuffleOrder));
        PlayerState.isShuffleOn = false;
        PlayerState.rebuildShuffleOrder();
        assertTrue(PlayerState.shuffleOrder.isEmpty());
    }

    @Test
    public void dateOrderIsSymmetricAndTiesCompareEqual() {
        Song first = new Song(1, "a", "", "", "", 0, 0, 0, 5);
        Song same = new Song(2, "b", "", "", "", 0, 0, 0, 5);
        Song later = new Song(3, "c", "", "", "", 0, 0, 0, 6);
        // sortField and sortOrder are static, so setting them here changes every Song comparison.
        // first and same both have date 5, later has 6.
        Song.sortField = 1;
        for (int order = 0; order < 2; order++) {
            Song.sortOrder = order;
            // Equal dates compare as 0 in both directions; order 0 puts the earlier date first and
            // order 1 reverses it.
            assertEquals(0, first.compareTo(same));
            assertEquals(0, same.compareTo(first));
            assertEquals(order == 0 ? -1 : 1, Integer.signum(first.compareTo(later)));
            assertEquals(order == 0 ? 1 : -1, Integer.signum(later.compareTo(first)));
        }
    }

    @Test
    public void timerDialogKeepsBoundsAndStoresSwitch() {
        Activity main = launchMain();
        Dialogs.showTimerDialog(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.seek_bar_timer);
        SwitchCompat timer = dialog.findViewById(R.id.btn_enable_timer);
        // The bar starts at 5. add_one at 180 stays at 180, and remove_one twice from 1 stops at
        // 0.
        assertEquals(5, bar.getProgress());
        bar.setProgress(180);
        dialog.findViewById(R.id.btn_add_one).performClick();
        assertEquals(180, bar.getProgress());
        bar.setProgress(1);
        dialog.findViewById(R.id.btn_remove_one).performClick();
        dialog.findViewById(R.id.btn_remove_one).performClick();
        assertEquals(0, bar.getProgress());
        // At 0 the switch is disabled, and raising the bar to 1 enables it again.
        assertFalse(timer.isEnabled());
        dialog.findViewById(R.id.btn_add_one).performClick();
        assertTrue(timer.isEnabled());
        // Checking stores the enabled flag, countdown 1 and a start time, toasts the set message
        // and locks the bar, so add_one has no effect. Unchecking writes false, 0 and 0 and toasts
        // the cancel message.
        timer.setChecked(true);
        SharedPreferences prefs = MediaUtils.getDefaultPreferences(app);
        assertTrue(prefs.getBoolean("pref_enable_timer", false));
        assertEquals(1, prefs.getInt("pref_time_countdown", 0));
        assertTrue(prefs.getLong("pref_start_time", 0) > 0);
        assertEquals(main.getString(R.string.msg_set_timer_success, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(bar.isEnabled());
        dialog.findViewById(R.id.btn_add_one).performClick();
        assertEquals(1, bar.getProgress());
        timer.setChecked(false);
        assertFalse(prefs.getBoolean("pref_enable_timer", true));
        assertEquals(0, prefs.getInt("pref_time_countdown", -1));
        assertEquals(0, prefs.getLong("pref_start_time", -1));
        assertEquals(main.getString(R.string.msg_cancel_timer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editDialogRefusesBlankInput() {
        Activity main = launchMain();
        List<String> got = new ArrayList<>();
        // Whitespace-only text shows the given empty message and skips the callback; " Mix "
        // reaches the callback trimmed to "Mix".
        for (String text : new String[]{"   ", " Mix "}) {
            Dialogs.showEditDialog(main, "Name", "empty", got::add);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("empty", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Mix"), got);
    }
}
