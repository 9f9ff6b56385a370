/*
 * Shows album rows in a RecyclerView, loading each album's art through Glide and reporting taps as
 * adapter positions to two listeners. Positions where position % 6 == 1 are inflated from the ad
 * layout, yet those rows are bound with album data the same as the rest. The more button reports
 * to the ItemClickListener set after construction, and a tap on the row itself reports to the
 * ProgressListener passed to the constructor.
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
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.media.musicplayer.listener.ProgressListener;
import com.media.musicplayer.model.AlbumTrack;
import com.media.musicplayer.library.MediaLibrary;
import com.mp3player.equalizer.musicplayer.R;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    private ItemClickListener itemClickListener;

    /**
     * Held by reference, not copied; after the caller changes the list it must notify this
     * adapter.
     */
    private final List<AlbumTrack> albums;
    private final Context context;
    private final ProgressListener moreClickListener;
    private final RequestOptions requestOptions;

    public interface ItemClickListener {
        void onItemClick(View v, int pos);
    }

    static class AlbumViewHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        TextView titleView;
        TextView artistView;
        ImageView thumbnailView;
        View moreButton;

        AlbumViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.album_title);
            artistView = view.findViewById(R.id.album_artist);
            thumbnailView = view.findViewById(R.id.album_thumbnail);
            backgroundView = view.findViewById(R.id.album_background);
            moreButton = view.findViewById(R.id.more_action);
        }
    }

    /**
     * Extends the plain holder so onBindViewHolder can fill title, artist and thumbnail on ad rows
     * too.
     */
    static class AlbumAdViewHolder extends AlbumViewHolder {
        UnifiedNativeAdView adView;

        AlbumAdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }


    public AlbumAdapter(Context context, List<AlbumTrack> albums, ProgressListener listener) {
        this.context = context;
        this.albums = albums;
        this.moreClickListener = listener;
        // Built once and shared by every load: art is resized to 400 by 400 pixels with corners
        // rounded by 24 pixels.
        requestOptions = new RequestOptions()
                .override(400, 400)
                .transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(24));
    }

    private void onItemClick(AlbumViewHolder holder, View v) {
        if (itemClickListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder has no
            // position in the current data, and that value is passed on unchanged.
            itemClickListener.onItemClick(v, holder.getAdapterPosition());
        }
    }

    private void onMoreClick(AlbumViewHolder holder, View v) {
        if (moreClickListener != null) {
            moreClickListener.onProgress(holder.getAdapterPosition());
        }
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_album_ads, parent, false);
            return new AlbumAdViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_album, parent, false);
            return new AlbumViewHolder(itemView);
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example positions 1, 7 and 13 get type 1 and use the ad layout; every other position
        // uses the album layout.
        return position % 6 == 1 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        int type = getItemViewType(position);

        AlbumTrack album = albums.get(position);
        holder.titleView.setText(album.getTitle());
        holder.artistView.setText(album.getArtist());

        Glide.with(context)
                .load(MediaLibrary.getAlbumArtUri(album.getId()))
                .apply(requestOptions)
                .into(holder.thumbnailView);

        // Listeners are set again at each bind and read the position from the holder at click
        // time, so a row moved after binding reports its current position.
        holder.moreButton.setOnClickListener(v -> onItemClick(holder, v));
        holder.itemView.setOnClickListener(v -> onMoreClick(holder, v));
    }
}
