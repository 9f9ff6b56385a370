/*
 * Shows songs in a RecyclerView with title, artist and album art, and marks the row whose id
 * equals PlayerState.playingSongId with an animated wave bar. Binding that row also stores its id
 * in playingSongId, which notifyPlayingChanged later uses to find and redraw the previously
 * playing row next to the new one. Positions where position % 7 == 1 use the ad layout but are
 * bound with song data. The more button reports to the SongItemClickListener and a row tap to the
 * ProgressListener from the constructor.
 */
package com.media.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.media.musicplayer.listener.ProgressListener;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.view.WaveBar;
import com.mp3player.equalizer.musicplayer.R;

import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
    private SongItemClickListener itemClickListener;
    private final List<Song> songs;
    private final Context context;
    private final ProgressListener moreClickListener;
    /**
     * Art is resized to 200 by 200 pixels with corners rounded by 24 pixels; built once and shared
     * by every load.
     */
    private RequestOptions requestOptions;
    /**
     * Id of the last bound row that was the current song; starts at 0 and changes only in
     * onBindViewHolder, so it lags PlayerState until that row is rebound.
     */
    private long playingSongId = 0;

    public SongAdapter(Context context, List<Song> songs, ProgressListener listener) {
        this.context = context;
        this.songs = songs;
        this.moreClickListener = listener;
        requestOptions = new RequestOptions()
                .override(200, 200)
                .transform(new RoundedCorners(24));
    }

    public interface SongItemClickListener {
        void onItemClick(View v, int pos);
    }

    static class SongViewHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        TextView titleView;
        TextView artistView;
        WaveBar waveBar;
        ImageView thumbnailView;
        View moreButton;

        SongViewHolder(View view) {
            super(view);
            moreButton = view.findViewById(R.id.more_action);
            titleView = view.findViewById(R.id.song_title);
            artistView = view.findViewById(R.id.song_artist);
            waveBar = view.findViewById(R.id.ic_selected);
            thumbnailView = view.findViewById(R.id.song_thumbnail);
            backgroundView = view.findViewById(R.id.song_background);
        }
    }

    static class SongAdViewHolder extends SongViewHolder {
        UnifiedNativeAdView adView;

        SongAdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }

    private void onItemClick(SongViewHolder holder, View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v, holder.getAdapterPosition());
        }
    }

    private void onMoreClick(SongViewHolder holder, View v) {
        if (moreClickListener != null) {
            moreClickListener.onProgress(holder.getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        int type = getItemViewType(position);

        Song song = songs.get(position);
        holder.titleView.setText(song.getTitle());
        holder.artistView.setText(song.getArtist());

        // A song counts as current when its id equals PlayerState.playingSongId; only that row
        // shows the wave bar.
        if (song.getId() == PlayerState.playingSongId) {
            playingSongId = song.getId();

            // The wave bar receives the negation of PlayerState.isPaused.
            holder.waveBar.setPlaying(!PlayerState.isPaused);
            holder.waveBar.setVisibility(View.VISIBLE);
        } else {
            // Rows that are not current stop and hide the bar, since a recycled holder may still
            // show the bar from an earlier binding.
            holder.waveBar.setPlaying(false);
            holder.waveBar.setVisibility(View.GONE);
        }

        Glide.with(context)
                .load(MediaLibrary.getAlbumArtUri(song.getAlbumId()))
                .apply(requestOptions)
                .into(holder.thumbnailView);

        holder.moreButton.setOnClickListener(v -> onItemClick(holder, v));
        holder.itemView.setOnClickListener(v -> onMoreClick(holder, v));
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_song_ads, parent, false);
            return new SongAdViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_song, parent, false);
            return new SongViewHolder(itemView);
        }
    }

    public void setItemClickListener(SongItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example positions 1, 8 and 15 get type 1 and the ad layout.
        return position % 7 == 1 ? 1 : 0;
    }

    // Refreshes the previously playing row and the row at the given position
    public void notifyPlayingChanged(int pos) {
        // Linear search over all songs; only the first row carrying the stored id is refreshed,
        // and if none matches, only pos is. Example: row 3 was bound as playing with id 42, the
        // player moves to the song at row 5, and a call with 5 redraws rows 3 and 5; the rebind
        // hides the bar on row 3, shows it on row 5 and stores row 5's id.
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
            if (s.getId() == playingSongId) {
                // notifyItemChanged(i) runs on the RecyclerView.Adapter base, so it refreshes that row.
                notifyItemChanged(i);
                break;
            }
        }
        notifyItemChanged(pos);
    }
}
