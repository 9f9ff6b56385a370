/*
 * Shows artist rows, each taken from a Year item, with its title, a track count and an album
 * thumbnail found through MediaLibrary.artistAlbumIds keyed by that title. Positions where
 * position % 7 == 0 use the ad layout, but are bound with artist data like any other row. A row
 * tap reports its adapter position to the ProgressListener from the constructor, and the more
 * button reports to the ItemClickListener set afterwards.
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
import com.media.musicplayer.model.Year;
import com.media.musicplayer.library.MediaLibrary;
import com.mp3player.equalizer.musicplayer.R;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {
    private ItemClickListener itemClickListener;
    /**
     * Held by reference; the caller must notify the adapter after changing it.
     */
    private final List<Year> artists;
    private final Context context;
    private final ProgressListener moreClickListener;
    private final RequestOptions requestOptions;

    public interface ItemClickListener {
        void onItemClick(View v, int pos);
    }

    static class ArtistViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView trackCountView;
        View moreButton;
        ImageView thumbnailView;

        ArtistViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.artist_title);
            trackCountView = view.findViewById(R.id.num_of_track);
            moreButton = view.findViewById(R.id.more_action);
            thumbnailView = view.findViewById(R.id.artist_thumb);
        }
    }

    /**
     * Subclass of the artist holder, so onBindViewHolder fills its title, count and thumbnail in
     * the same way.
     */
    static class ArtistAdViewHolder extends ArtistViewHolder {
        UnifiedNativeAdView adView;

        ArtistAdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }

    public ArtistAdapter(Context context, List<Year> artists, ProgressListener listener) {
        this.context = context;
        this.artists = artists;
        this.moreClickListener = listener;
        // Built once for every load: 400 by 400 pixels, corners rounded by 24 pixels.
        requestOptions = new RequestOptions()
                .override(400, 400)
                .transform(new RoundedCorners(24));
    }

    private void onMoreClick(ArtistViewHolder holder, View v) {
        if (moreClickListener != null) {
            // The position is read when the click happens; it is RecyclerView.NO_POSITION (-1) if
            // the holder has no current position.
            moreClickListener.onProgress(holder.getAdapterPosition());
        }
    }

    private void onItemClick(ArtistViewHolder holder, View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v, holder.getAdapterPosition());
        }
    }

    @NonNull
    @Override
    public ArtistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_artist_ads, parent, false);
            return new ArtistAdViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_artist, parent, false);
            return new ArtistViewHolder(itemView);
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 and every seventh row after it, 7, 14 and so on, get type 1 and the ad layout; a
        // single-item list is therefore one ad row.
        return position % 7 == 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ArtistViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        Year artist = artists.get(position);

        holder.titleView.setText(artist.getTitle());
        // The count fills the num_of_tracks format string with getSongCount.
        holder.trackCountView.setText(
                context.getString(R.string.num_of_tracks, artist.getSongCount()));

        // Artists with no album id in artistAlbumIds get no image load, and a recycled row's
        // earlier load and thumbnail are cleared.
        Long albumId = MediaLibrary.artistAlbumIds.get(artist.getTitle());
        if (albumId != null) {
            Glide.with(context)
                    .load(MediaLibrary.getAlbumArtUri(albumId))
                    .apply(requestOptions)
                    .into(holder.thumbnailView);
        } else {
            Glide.with(context).clear(holder.thumbnailView);
        }
        holder.itemView.setOnClickListener(v -> onMoreClick(holder, v));
        holder.moreButton.setOnClickListener(v -> onItemClick(holder, v));
    }
}
