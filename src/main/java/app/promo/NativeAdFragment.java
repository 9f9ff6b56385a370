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
import com.google.android.gms.ads.formats.c_2;
import com.google.android.gms.ads.formats.k;
import com.google.android.material.bottomsheet.b_2;

public class NativeAdFragment extends b_2 {

    private k nativeAd;
    private AdPresenter.OnDismissListener listener;

    private void onCloseClicked(View v) {
        S1();
        if (listener != null)
            listener.onDismiss();
    }

    static NativeAdFragment newInstance(k nativeAd, AdPresenter.OnDismissListener listener) {
        NativeAdFragment fragment = new NativeAdFragment();
        fragment.listener = listener;
        fragment.nativeAd = nativeAd;
        return fragment;
    }

    private void populateAdView(k nativeAd, UnifiedNativeAdView adView) {
        MediaView mediaView = adView.findViewById(Ids.adMedia);
        adView.setMediaView(mediaView);
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

        adView.setHeadlineView(adView.findViewById(Ids.adHeadline));
        adView.setBodyView(adView.findViewById(Ids.adBody));
        adView.setCallToActionView(adView.findViewById(Ids.adCallToAction));
        adView.setIconView(adView.findViewById(Ids.adIcon));
        adView.setStarRatingView(adView.findViewById(Ids.adStars));
        adView.setAdvertiserView(adView.findViewById(Ids.adAdvertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.e());
        ((TextView) adView.getBodyView()).setText(nativeAd.c());
        ((Button) adView.getCallToActionView()).setText(nativeAd.d());

        c_2.b_2 icon = nativeAd.f();
        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.a());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.i() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.b() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.b());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.i().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    @Override
    public void O0(View view, @Nullable Bundle savedInstanceState) {
        super.O0(view, savedInstanceState);
        UnifiedNativeAdView adView = view.findViewById(Ids.adView);
        populateAdView(nativeAd, adView);
        view.findViewById(Ids.closeButton).setOnClickListener(v -> onCloseClicked(v));
    }

    @Nullable
    @Override
    public View t0(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(Layouts.nativeAdSheet, container, false);
    }
}
