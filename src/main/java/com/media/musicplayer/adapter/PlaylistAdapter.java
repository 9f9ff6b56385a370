/*
 * Shows playlists in one of two modes chosen by the viewType passed to the constructor. With 1,
 * rows show title and song count, positions where position % 7 == 0 use the ad layout, a row tap
 * reports to the ProgressListener and the more button to the PlaylistItemClickListener. With any
 * other value every row uses the title-only layout, and a tap on it also reports its adapter
 * position to the ProgressListener. onBindViewHolder tells the modes apart by the holder's class.
 */
package com.media.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.media.musicplayer.listener.ProgressListener;
import com.media.musicplayer.model.Playlist;
import com.mp3player.equalizer.musicplayer.R;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Playlist> playlists;
    private PlaylistItemClickListener clickListener;
    private ProgressListener moreClickListener;
    /**
     * Mode flag fixed at construction; it is separate from the per-position view type that
     * getItemViewType returns.
     */
    private int viewType;

    public interface PlaylistItemClickListener {
        void onItemClick(View view, int position);
    }

    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        View playlistView;
        View backgroundView;
        TextView titleView;
        TextView trackCountView;
        View moreButton;

        PlaylistViewHolder(View view) {
            super(view);
            playlistView = view.findViewById(R.id.item_playlist);
            titleView = view.findViewById(R.id.playlist_title);
            trackCountView = view.findViewById(R.id.num_of_song);
            backgroundView = view.findViewById(R.id.playlist_background);
            moreButton = view.findViewById(R.id.more_action);
        }
    }

    /**
     * A PlaylistViewHolder subclass, so the instanceof check in onBindViewHolder binds ad rows
     * with playlist data too.
     */
    static class PlaylistAdViewHolder extends PlaylistViewHolder {
        UnifiedNativeAdView adView;

        PlaylistAdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }

    /**
     * Holds only the title; it has no count view or more button, so nothing else is bound in
     * title-only mode.
     */
    static class PlaylistTitleViewHolder extends RecyclerView.ViewHolder {
        View playlistView;
        TextView titleView;

        PlaylistTitleViewHolder(View view) {
            super(view);
            playlistView = itemView.findViewById(R.id.item_playlist);
            titleView = itemView.findViewById(R.id.playlist_title);
        }
    }

    public PlaylistAdapter(Context context, List<Playlist> playlists, int viewType, ProgressListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.viewType = viewType;
        moreClickListener = listener;
    }

    private void onMoreClick(RecyclerView.ViewHolder holder, View v) {
        if (moreClickListener != null) {
            moreClickListener.onProgress(holder.getAdapterPosition());
        }
    }

    private void onItemClick(RecyclerView.ViewHolder holder, View v) {
        if (clickListener != null) {
            clickListener.onItemClick(v, holder.getAdapterPosition());
        }
    }

    public void setItemClickListener(PlaylistItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0, 7, 14 and so on return 1; in title-only mode onCreateViewHolder ignores
        // this value.
        return position % 7 == 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The playlist is looked up before the holder check, so every bound position must exist in
        // the list, whatever the mode.
        Playlist playlist = playlists.get(position);
        if (holder instanceof PlaylistViewHolder) {
            int type = getItemViewType(position);
            PlaylistViewHolder vh = (PlaylistViewHolder) holder;

            vh.titleView.setText(playlist.getTitle());
            // Fills the num_of_songs format string with the playlist's song count.
            vh.trackCountView.setText(
                    context.getString(R.string.num_of_songs, playlist.getSongCount()));
            vh.playlistView.setOnClickListener(v -> onMoreClick(holder, v));

            vh.moreButton.setOnClickListener(v -> onItemClick(holder, v));
        } else if (holder instanceof PlaylistTitleViewHolder) {
            PlaylistTitleViewHolder vh = (PlaylistTitleViewHolder) holder;

            vh.titleView.setText(playlist.getTitle());

            vh.playlistView.setOnClickListener(v -> onTitleClick(holder, v));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // this.viewType is the constructor's mode flag, while the bare viewType parameter is the
        // per-position type; mode 1 splits on the latter, any other mode always inflates the
        // title-only layout.
        if (this.viewType == 1) {
            if (viewType == 1) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_playlist_ads, parent, false);
                return new PlaylistAdViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_playlist, parent, false);
                return new PlaylistViewHolder(itemView);
            }
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_playlist_only_title, parent, false);
            return new PlaylistTitleViewHolder(itemView);
        }
    }

    /**
     * Title-only rows report to the same ProgressListener as the full rows' tap, so that listener
     * receives positions from both modes.
     */
    private void onTitleClick(RecyclerView.ViewHolder h, View v) {
        if (moreClickListener != null) {
            moreClickListener.onProgress(h.getAdapterPosition());
        }
    }
}
