/*
 * Shows the large playback page: album art, title, artist, a seek bar and elapsed and total time.
 * NowPlayingFragment pushes song and progress data through loadThumbnail, updateSongInfo and
 * updateProgress, and the page also fills itself from PlayerState once its views exist. Seek-bar
 * touches go to PlaybackService's static handler as message 8 on touch start and 7 on release,
 * each carrying the bar's progress. Playlist dialog callbacks write to MediaLibrary.
 */
package com.media.musicplayer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.media.musicplayer.library.Dialogs;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.service.PlaybackService;
import com.mp3player.equalizer.musicplayer.R;

public class PlaybackFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, PlaylistDialog.PlaylistDialogListener {

    private ImageView songThumbnail;
    private AppCompatSeekBar seekBar;
    private TextView songTitle;
    private TextView durationText;
    private TextView currentDurationText;
    private TextView songArtist;
    /**
     * Holds progress[1], the track length, which onStopTrackingTouch uses to turn a seek
     * percentage back into a time.
     */
    private long currentPositionMs = 0;
    private RequestOptions thumbnailOptions;


    private void updateCurrentSong() {
        // All three checks must pass, so a -1 index or an empty queue leaves the views untouched.
        if (PlayerState.currentIndex >= 0 && PlayerState.queue.size() > 0 && PlayerState.currentIndex < PlayerState.queue.size()) {
            Song song = PlayerState.queue.get(PlayerState.currentIndex);
            loadThumbnail(song.getAlbumId());
            updateSongInfo(song);
        }
    }

    private void initViews(View view) {
        songThumbnail = view.findViewById(R.id.song_thumb);
        seekBar = view.findViewById(R.id.seek_bar_duration);

        songTitle = view.findViewById(R.id.song_title);
        songArtist = view.findViewById(R.id.song_artist);
        currentDurationText = view.findViewById(R.id.text_current_duration);
        durationText = view.findViewById(R.id.text_duration);

        seekBar.setOnSeekBarChangeListener(this);

        // Set before updateCurrentSong, which reaches loadThumbnail and applies these options.
        thumbnailOptions = new RequestOptions().transform(new RoundedCorners(50));
        updateCurrentSong();
    }

    private void savePlaylistSong(long playlistId, String playlistName, long songId) {
        // Run after the user confirms an overwrite: the playlist is cleared by id, then the song
        // is added by name.
        MediaLibrary.clearPlaylist(getActivity(), playlistId);
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
    }


    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    public void loadThumbnail(long albumId) {
        Glide.with(getContext())
                .asBitmap()
                .load(MediaLibrary.getAlbumArtUri(albumId))
                .apply(thumbnailOptions)
                .into(songThumbnail);

    }

    public void updateProgress(long[] progress) {
        // Index 1 is the length shown as the total; index 0 is elapsed time.
        currentPositionMs = progress[1];

        durationText.setText(MediaUtils.formatTime(currentPositionMs));
        currentDurationText.setText(MediaUtils.formatTime(progress[0]));

        int percentage = MediaUtils.percentage(progress[0], currentPositionMs);
        seekBar.setProgress(percentage);
    }

    public void updateSongInfo(Song song) {
        songTitle.setText(song.getTitle());
        songArtist.setText(song.getArtist());
    }

    @Override
    public void onAddedToExisting(long playlistId, String playlistName, long currentSelectedSong) {
        // savePlaylistSong is handed to the confirm dialog as its action, so the overwrite happens
        // only from there.
        Dialogs.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
                () -> savePlaylistSong(playlistId, playlistName, currentSelectedSong)
        );
    }

    @Override
    public void onAddedToNew(String playlistName, long currentSongId) {
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, currentSongId);
    }

    /**
     * Left empty: only touch start and release talk to the service, so dragging does not seek
     * until the finger lifts.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Sent only when the service is running and has no playback error; arg1 is the bar's
        // progress when the touch starts.
        if (!PlaybackService.playbackError && PlaybackService.serviceRunning) {
            PlaybackService.messageHandler.sendMessage(
                    PlaybackService.messageHandler.obtainMessage(8, this.seekBar.getProgress(), 0));
        }
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!PlaybackService.playbackError) {
            if (PlaybackService.serviceRunning) {
                // Message 7 carries the progress where the finger lifted.
                PlaybackService.messageHandler.sendMessage(
                        PlaybackService.messageHandler.obtainMessage(7, this.seekBar.getProgress(), 0));
            }

            // Elapsed text is updated at once from that percentage and the stored length, even
            // when the service is not running.
            currentDurationText.setText(MediaUtils.formatTime(MediaUtils.scaleByPercent(
                            this.seekBar.getProgress(), (int) currentPositionMs))
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onClick(View v) {

    }
}
