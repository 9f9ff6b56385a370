/*
 * Robolectric tests for MainActivity's navigation drawer, its back-press exit flow and the
 * application's own start. Each test launches the main screen through the inherited launchMain,
 * clicks a view or presses back, and drains the main looper with idle. It then checks the intent
 * the shadow activity recorded, the latest toast or dialog, or a fragment found by tag. The
 * back-press tests depend on order: a rating dialog comes first, and when a native ad is set, an
 * ad sheet stands between back and finishing.
 */
package com.media.musicplayer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.library.MediaUtils;
import com.mp3player.equalizer.musicplayer.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.promo.PromoTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DrawerAndAdsTest extends AppTestCase {

    /**
     * Clicks the view, lets posted work run and returns the next activity intent started, or null
     * if none was started; the shadow hands each intent out once, so consecutive clicks see only
     * their own result.
     */
    private Intent click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void drawerOpensEqualizerStoreAndMail() {
        MainActivity a = launchMain();
        Intent eq = click(a, R.id.nav_equalizer);
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, eq.getAction());
        // The default of -2 makes a missing session extra show up as a mismatch instead of passing
        // by accident.
        assertEquals(host.service.getAudioSessionId(), eq.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -2));
        assertEquals("market://details?id=" + a.getPackageName(), click(a, R.id.nav_rate).getDataString());
        // The feedback click starts a wrapping intent; the mail intent itself is carried in its
        // EXTRA_INTENT.
        Intent mail = click(a, R.id.nav_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void drawerWithoutHandlersToastsOrFallsBackToWeb() {
        MainActivity a = launchMain();
        // With activity checking on, starting an intent that nothing resolves fails. The equalizer
        // click therefore starts nothing and a toast must appear instead, and the market link also
        // has no handler.
        shadowOf(app).checkActivities(true);
        assertNull(click(a, R.id.nav_equalizer));
        assertEquals(a.getString(R.string.msg_not_support_default_equalizer), ShadowToast.getTextOfLatestToast());
        String web = "http://play.google.com/store/apps/details?id=" + a.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A handler is registered only for the http store link, so the rate click has to fall back
        // from the market link to this web address.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertEquals(web, click(a, R.id.nav_rate).getDataString());
    }

    @Test
    public void bannerThenBackShowsRatingThenNativeAdSheet() {
        MainActivity a = launchMain();
        assertTrue(((FrameLayout) a.findViewById(R.id.ad_banner_container)).getChildAt(0) instanceof AdView);
        // The first back press does not leave; it shows the rating dialog, whose positive button
        // opens the store page.
        a.onBackPressed();
        idle();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        // Reflection reaches the activity's nativeAd holder and its interstitial presenter and
        // injects a test ad rated 4.5, so the next back press shows the ad sheet rather than
        // finishing.
        Object presenter = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "nativeAd"), "interstitial");
        ReflectionHelpers.setField(presenter, "nativeAd", new PromoTest.TestAd(4.5, "Adv", true));
        a.onBackPressed();
        idle();
        // While the ad sheet is up under the tag native_ad, the activity stays open.
        assertFalse(a.isFinishing());
        View sheet = a.getSupportFragmentManager().findFragmentByTag("native_ad").requireView();
        assertEquals("Headline", ((TextView) sheet.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Body", ((TextView) sheet.findViewById(R.id.ad_body)).getText().toString());
        assertEquals("Install", ((TextView) sheet.findViewById(R.id.ad_call_to_action)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.ad_icon).getVisibility());
        assertEquals(4.5f, ((RatingBar) sheet.findViewById(R.id.ad_stars)).getRating(), 0);
        // Closing the sheet removes the fragment, and only then does the activity finish.
        sheet.findViewById(R.id.close_button).performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("native_ad"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backClosesDrawerFirstAndExitsWhenNoPromptAndNoAd() {
        MainActivity first = launchMain();
        first.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(first.isFinishing());
        // On the second launch, back with the drawer closed finishes at once, with no prompt or ad
        // in between.
        MainActivity a = launchMain();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Opening without animation makes isDrawerOpen true immediately, so this back press closes
        // the drawer instead of finishing.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void appStartClearsFirstLaunchAndInitsImageLoader() {
        // Application start has already run, so the flag must be stored as false; the default of
        // true makes a missing key fail.
        assertFalse(MediaUtils.getDefaultPreferences(app).getBoolean("pref_first_launch", true));
        // The singleton is destroyed first so the check below shows that onCreate alone
        // initializes it again.
        ImageLoader.getInstance().destroy();
        ((MyApplication) app).onCreate();
        assertTrue(ImageLoader.getInstance().isInited());
    }
}
