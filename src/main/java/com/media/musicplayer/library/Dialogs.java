/*
 * Static helpers that build and immediately show app-styled AlertDialogs: a text prompt, a
 * one-button message, an OK/Cancel confirmation and a sleep-timer editor. Each helper returns
 * silently on a null Context, applies the shared dialog style and window animation, and reports
 * results only through its optional listener. The timer dialog reads and writes three
 * default-preference keys (enabled flag, countdown minutes, start time) and calls PlaybackCommands
 * after each switch toggle.
 */
package com.media.musicplayer.library;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.media.musicplayer.playback.PlaybackCommands;
import com.mp3player.equalizer.musicplayer.R;

public class Dialogs {

    /**
     * Receives the trimmed, non-empty text from the edit dialog's OK button.
     */
    public interface InputListener {
        void onInput(String content);
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * An OK with only whitespace shows emptyMessage as a toast and skips the listener, so the
     * listener only ever sees non-empty input; a null listener is allowed.
     */
    public static void showEditDialog(Context ctx, String title, String emptyMessage, InputListener listener) {
        if (ctx == null) return;

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View layout = inflater.inflate(R.layout.dialog_edit_content, null);
        AppCompatEditText edtInput = layout.findViewById(R.id.edit_text);

        Dialog dialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(R.string.dialog_btn_ok, (dialogInterface, i) -> {
                    // Trimming first means input such as "  " becomes "" and counts as empty
                    // rather than being passed on.
                    String content = edtInput.getText().toString().trim();
                    if ("".equals(content)) {
                        ToastUtil.showToast(ctx, emptyMessage, Toast.LENGTH_SHORT);
                    } else if (listener != null) {
                        listener.onInput(content);
                    }
                    // Runs on both the empty and non-empty paths, after the listener returns.
                    MediaUtils.toggleSoftKeyboard(ctx);
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        if (dialog.getWindow() != null) {
            // Asks for the soft keyboard to show when the dialog appears, so typing can start
            // without tapping the field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        dialog.show();
    }

    /**
     * Single OK button with no Cancel; closing the dialog any other way skips the listener.
     */
    public static void showMessageDialog(Context ctx, String title, String message, ConfirmListener
            listener) {
        if (ctx == null) return;
        Dialog dialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle)
                .setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_btn_ok,
                        (dialogInterface, i) -> {
                            if (listener != null) {
                                listener.onConfirm();
                            }
                        })
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Adds a Cancel button that only closes the dialog; only OK reaches the listener.
     */
    public static void showConfirmDialog(Context ctx, String title, String message, ConfirmListener listener) {
        if (ctx == null) return;
        Dialog dialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle)
                .setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_btn_ok,
                        (dialogInterface, i) -> {
                            if (listener != null) {
                                listener.onConfirm();
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * There is no OK button, so every change is saved the moment the switch is toggled.
     */
    public static void showTimerDialog(Context ctx) {
        if (ctx == null) return;
        final int VALUE_DEFAULT = 5;
        final SharedPreferences preferences = MediaUtils.getDefaultPreferences(ctx);
        boolean isEnabledTimer = preferences.getBoolean("pref_enable_timer", false);
        // Minutes stored when the timer was armed, not the time left; the remainder is derived
        // below from pref_start_time.
        int timeCountdown = preferences.getInt("pref_time_countdown", 0);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View layout = inflater.inflate(R.layout.dialog_timer_content, null);

        AppCompatSeekBar seekBarTimer = layout.findViewById(R.id.seek_bar_timer);
        // Range 0 to 180 minutes; the +/- buttons below enforce the same bounds.
        seekBarTimer.setMax(180);
        seekBarTimer.setProgress(VALUE_DEFAULT);

        TextView textTimer = layout.findViewById(R.id.text_timer);
        SwitchCompat btnEnableTimer = layout.findViewById(R.id.btn_enable_timer);

        // While a timer is running the seek bar is locked, so the armed value can't be edited
        // until the switch is turned off.
        if (isEnabledTimer) {
            btnEnableTimer.setChecked(true);
            seekBarTimer.setEnabled(false);

            long startTime = preferences.getLong("pref_start_time", 0L);
            if (startTime > 0) {
                // Whole elapsed minutes, rounded down: armed for 30 with 12.9 minutes gone gives
                // elapsedMinute 12, so 18 is shown.
                long elapsedTime = (System.currentTimeMillis() - startTime);
                int elapsedMinute = (int) (elapsedTime / (1000 * 60));
                timeCountdown -= elapsedMinute;
            }
            // If the countdown has reached zero or below (30 armed, 35 elapsed gives -5), the
            // label falls back to the 5-minute default and the seek bar unlocks, while the switch
            // stays checked.
            if (timeCountdown > 0) {
                seekBarTimer.setProgress(timeCountdown);
                String text = ctx.getString(R.string.text_time_minute, timeCountdown);
                textTimer.setText(text);
            } else {
                String text = ctx.getString(R.string.text_time_minute, VALUE_DEFAULT);
                textTimer.setText(text);
                seekBarTimer.setEnabled(true);
            }
        } else {
            String text = ctx.getString(R.string.text_time_minute, VALUE_DEFAULT);
            textTimer.setText(text);
            seekBarTimer.setEnabled(true);
        }
        // The switch is usable only with a positive value, the same rule the seek-bar listener
        // applies later.
        btnEnableTimer.setEnabled(seekBarTimer.getProgress() > 0);

        // Checking stores the minutes and start time; unchecking resets all three keys. apply
        // updates the in-memory preferences at once, so startSleepTimer, called after both
        // branches, sees the new values.
        btnEnableTimer.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            seekBarTimer.setEnabled(!isChecked);
            int timeValue = seekBarTimer.getProgress();
            SharedPreferences.Editor editor = preferences.edit();
            if (isChecked) {
                editor.putBoolean("pref_enable_timer", true);
                editor.putInt("pref_time_countdown", timeValue);
                editor.putLong("pref_start_time", System.currentTimeMillis());
                editor.apply();
                ToastUtil.showToast(ctx, ctx.getString(R.string.msg_set_timer_success, timeValue),
                        Toast.LENGTH_SHORT);
            } else {
                editor.putBoolean("pref_enable_timer", false);
                editor.putLong("pref_start_time", 0L);
                editor.putInt("pref_time_countdown", 0);
                editor.apply();
                ToastUtil.showToastResource(ctx, R.string.msg_cancel_timer, Toast.LENGTH_SHORT);
            }
            PlaybackCommands.startSleepTimer(ctx);
        });

        // Registered after the initial setProgress calls, which is why the starting label is set
        // by hand above; from here on every progress change, including setProgress from the
        // buttons, refreshes the label and the switch.
        seekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress > 0) {
                    btnEnableTimer.setEnabled(true);
                    String text = ctx.getString(R.string.text_time_minute, progress);
                    textTimer.setText(text);
                } else {
                    btnEnableTimer.setEnabled(false);
                    textTimer.setText(R.string.msg_set_timer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Steps up one minute to at most 180 and does nothing while the timer is armed, because a
        // disabled seek bar still accepts setProgress from code.
        layout.findViewById(R.id.btn_add_one).setOnClickListener(view -> {
            int value = seekBarTimer.getProgress();
            if (!btnEnableTimer.isChecked()) {
                if (value < 180) {
                    value++;
                    seekBarTimer.setProgress(value);
                    String text = ctx.getString(R.string.text_time_minute, value);
                    textTimer.setText(text);
                }
            }
        });
        // Steps down and stops at 0; reaching 0 disables the switch through the seek-bar listener.
        layout.findViewById(R.id.btn_remove_one).setOnClickListener(view -> {
            int value = seekBarTimer.getProgress();
            if (!btnEnableTimer.isChecked()) {
                if (value > 0) {
                    value--;
                    seekBarTimer.setProgress(value);
                    String text = ctx.getString(R.string.text_time_minute, value);
                    textTimer.setText(text);
                }
            }
        });

        // Only a back button, which closes the dialog without undoing anything the switch has
        // already saved.
        Dialog dialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle)
                .setView(layout)
                .setNegativeButton(ctx.getString(R.string.dialog_btn_back), null)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        dialog.show();
    }

}
