/*
 * Shows one native ad in a bottom sheet. newInstance hands the ad and a dismiss listener straight
 * into fields, onCreateView inflates the sheet layout, and onViewCreated binds the ad's assets
 * into the ad view and wires the close button. Closing through that button dismisses the sheet and
 * then calls the listener, which is how the caller learns the ad is done.
 */
package app.promo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class NativeAdFragment extends BottomSheetDialogFragment {

    private UnifiedNativeAd nativeAd;
    /**
     * Only the close button path calls this listener; other ways the sheet goes away do not reach
     * it from this class.
     */
    private AdPresenter.OnDismissListener listener;

    private void onCloseClicked(View v) {
        dismiss();
        if (listener != null)
            listener.onDismiss();
    }

    /**
     * The ad and listener are held only in memory, not in fragment arguments, so they exist only
     * for this instance.
     */
    static NativeAdFragment newInstance(UnifiedNativeAd nativeAd, AdPresenter.OnDismissListener listener) {
        NativeAdFragment fragment = new NativeAdFragment();
        fragment.listener = listener;
        fragment.nativeAd = nativeAd;
        return fragment;
    }

    /**
     * Each asset view is registered with the ad view before setNativeAd, so the SDK knows which
     * view shows which asset; the casts assume the layout uses these widget types.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        MediaView mediaView = adView.findViewById(Ids.adMedia);
        adView.setMediaView(mediaView);
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

        adView.setHeadlineView(adView.findViewById(Ids.adHeadline));
        adView.setBodyView(adView.findViewById(Ids.adBody));
        adView.setCallToActionView(adView.findViewById(Ids.adCallToAction));
        adView.setIconView(adView.findViewById(Ids.adIcon));
        adView.setStarRatingView(adView.findViewById(Ids.adStars));
        adView.setAdvertiserView(adView.findViewById(Ids.adAdvertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // A missing icon removes its view entirely (GONE), so it takes no space.
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // Rating and advertiser are alternatives: with a rating, the stars show and the advertiser
        // view is left as laid out; with no rating but an advertiser, the advertiser text shows;
        // with neither, the stars are GONE and the advertiser is INVISIBLE, still holding its
        // space.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Called last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the system, the sheet has lost its ad, which isn't kept; it just goes.
        if (nativeAd == null) {
            dismissAllowingStateLoss();
            return;
        }
        UnifiedNativeAdView adView = view.findViewById(Ids.adView);
        populateAdView(nativeAd, adView);
        // This button is the only place in this class that reaches onCloseClicked and thus the
        // listener.
        view.findViewById(Ids.closeButton).setOnClickListener(v -> onCloseClicked(v));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container; the dialog framework adds the view itself.
        return inflater.inflate(Layouts.nativeAdSheet, container, false);
    }
}
