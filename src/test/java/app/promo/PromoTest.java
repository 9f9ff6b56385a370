/*
 * Robolectric tests for the promo code: the cross-app grid in PromoDialogFragment, store and link
 * taps, click reporting over HTTPS, the rating prompt's timing and the native ad sheet's views.
 * The helpers open the dialog and wait for its grid to fill, read item titles, tap items and
 * return the intent started. moveBack shifts stored prompt times into the past.
 */
package app.promo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.media.musicplayer.AppTestCase;
import com.media.musicplayer.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PromoTest extends AppTestCase {

    /** A loaded native ad, as the SDK would hand it over. */
    public static class TestAd extends UnifiedNativeAd {
        /**
         * A null stars or advertiser value mimics an ad without that asset; icon false makes
         * getIcon return null.
         */
        private final Double stars;
        private final String advertiser;
        private final boolean icon;

        public TestAd(Double stars, String advertiser, boolean icon) {
            this.stars = stars;
            this.advertiser = advertiser;
            this.icon = icon;
        }

        public String getHeadline() { return "Headline"; }
        public String getBody() { return "Body"; }
        public String getCallToAction() { return "Install"; }
        public Double getStarRating() { return stars; }
        public String getAdvertiser() { return advertiser; }
        public NativeAd.Image getIcon() {
            return !icon ? null : new NativeAd.Image() {
                public Drawable getDrawable() { return new ColorDrawable(); }
            };
        }
    }

    private GridView showPromo(MainActivity a) {
        new PromoDialogFragment().show(a.getSupportFragmentManager(), "promo");
        idle();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(Ids.appGrid);
        // The list fills on a background thread, so the test waits until the adapter has items.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    private List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(Ids.appTitle)).getText().toString());
        return titles;
    }

    private Intent tap(MainActivity a, GridView grid, int position) {
        // A null view is enough for the item click. The intent comes from Robolectric's record of
        // started activities and is null if nothing started.
        grid.performItemClick(null, position, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void promoGridShowsBundledAppsAndTapOpensStore() {
        MainActivity a = launchMain();
        GridView grid = showPromo(a);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Example Weather", titles(grid).get(2));
        // Tapping the first item starts a market URI for that app's package, the form AppLinks
        // builds for the store.
        assertEquals("market://details?id=com.example.radio", tap(a, grid, 0).getDataString());
    }

    private static String app(int priority, String id, int type) {
        // Builds one JSON entry whose title is t plus the priority and whose direct link ends with
        // the id; the icon and resource fields are empty.
        return String.format("{\"priority\":%d,\"title\":\"t%d\",\"bundle_id\":\"%s\",\"icon_url\":\"\","
                + "\"direct_link\":\"https://l.example/%s\",\"bundle_type\":%d,\"res_id\":\"\"}", priority, priority, id, id, type);
    }

    @Test
    public void cachedListLeavesOutOwnAndInstalledAppsKeepsTopNineAndLinksWithoutStore() throws Exception {
        List<String> json = new ArrayList<>();
        for (int i = 1; i <= 12; i++)
            json.add(app(i, "p" + i, 0));
        // Sixteen entries in all: twelve plain apps with priorities 1 to 12, this app's own
        // package at 100, an installed package at 99, and bundle types 1 and 2 at 50 and 49.
        json.addAll(Arrays.asList(app(100, app.getPackageName(), 0), app(99, "p.installed", 0),
                app(50, "p.link", 1), app(49, "p.url", 2)));
        // Written under the cache directory as the cached list before the activity launches.
        try (FileWriter w = new FileWriter(new File(app.getCacheDir(), "cross_apps.txt.replace"))) {
            w.write("[" + String.join(",", json) + "]");
        }
        PackageInfo installed = new PackageInfo();
        installed.packageName = "p.installed";
        // Registering the package makes it count as installed, so the priority 99 entry must be
        // left out.
        shadowOf(app.getPackageManager()).installPackage(installed);
        MainActivity a = launchMain();
        GridView grid = showPromo(a);
        // Own and installed apps are dropped, the rest are sorted by descending priority and cut
        // to nine: 50, 49, then 12 down to 6.
        assertEquals(Arrays.asList("t50", "t49", "t12", "t11", "t10", "t9", "t8", "t7", "t6"), titles(grid));
        // With activity checks on, starting an intent that nothing resolves throws. Only a browser
        // is registered, for the two links, so no market link resolves and each tap must end on
        // its direct link.
        shadowOf(app).checkActivities(true);
        for (String link : new String[] {"https://l.example/p.link", "https://l.example/p.url"}) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        }
        assertEquals("https://l.example/p.link", tap(a, grid, 0).getDataString());
        assertEquals("https://l.example/p.url", tap(a, grid, 1).getDataString());
    }

    @Test
    public void appListComesOverTlsAndTapsAreReported() throws Exception {
        // The host the app names, served on this machine over TLS with a certificate the test trusts.
        char[] password = "promo-host".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The PKCS12 resource holds the server key and certificate. The same store feeds both the
        // key managers and the trust managers, so the client trusts exactly that certificate.
        try (InputStream in = getClass().getResourceAsStream("/promo-host.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Server handler threads add entries while the test thread reads them, hence a concurrent
        // list.
        List<String> clicks = new CopyOnWriteArrayList<>();
        server.createContext("/", exchange -> {
            byte[] body = ("[" + app(7, "p.served", 0) + "]").getBytes();
            // Every request gets the same one-app list; POST bodies are kept as reported taps.
            if ("POST".equals(exchange.getRequestMethod()))
                clicks.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SSLSocketFactory systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection instances opened after this use the test context and so trust the
        // server's certificate; the previous factory is restored in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            MainActivity a = launchMain();
            // Waits until the app has written the cache file, which this test takes as the fetch
            // having finished.
            waitFor(new File(app.getCacheDir(), "cross_apps.txt.replace")::exists);
            GridView grid = showPromo(a);
            assertEquals(Arrays.asList("t7"), titles(grid));
            tap(a, grid, 0);
            waitFor(() -> !clicks.isEmpty());
            // The tap report is a JSON body holding only the tapped app's bundle id.
            assertEquals("{\"bundle_id\":\"p.served\"}", clicks.get(0));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
            server.stop(0);
        }
    }

    private void moveBack(String key, int days) {
        SharedPreferences prefs = app.getSharedPreferences("rating_prompt", 0);
        // Subtracts days times 86,400,000 ms from the stored value; for example, 3 days moves it
        // back 259,200,000 ms. commit writes synchronously so the next check sees the change.
        prefs.edit().putLong(key, prefs.getLong(key, 0) - days * 86_400_000L).commit();
    }

    @Test
    public void ratingPromptDueAfterLaunchesAndDaysThenAfterRemindIntervalUntilRated() {
        AppCompatActivity a = Robolectric.setupActivity(AppCompatActivity.class);
        // Gets a fresh instance because the base class clears the stored one before each test.
        RatingPrompt prompt = RatingPrompt.with(a).setInstallDays(2).setLaunchTimes(2).setRemindInterval(1);
        prompt.monitor();
        prompt.monitor();
        // Two launches meet the count, but the install date is now and two days are required.
        assertFalse(RatingPrompt.showIfMeetsConditions(a));
        moveBack("install_date", 3);
        prompt.setLaunchTimes(3);
        // The install date is now three days old, but the launch threshold was raised to three and
        // only two launches are counted.
        assertFalse(RatingPrompt.showIfMeetsConditions(a));
        prompt.monitor();
        assertTrue(RatingPrompt.showIfMeetsConditions(a));
        // Showing stored the remind date as now, so a one-day interval blocks an immediate repeat.
        assertFalse(RatingPrompt.showIfMeetsConditions(a));
        moveBack("remind_date", 1);
        assertTrue(RatingPrompt.showIfMeetsConditions(a));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        moveBack("remind_date", 5);
        // Rating cleared the show flag, so nothing shows even five days past the remind date.
        assertFalse(RatingPrompt.showIfMeetsConditions(a));
    }

    @Test
    public void adSheetShowsAdvertiserOnlyWithoutStarsAndHidesMissingIcon() {
        MainActivity a = launchMain();
        for (String advertiser : new String[] {"Adv", null}) {
            NativeAdFragment.newInstance(new TestAd(null, advertiser, false), null).show(a.getSupportFragmentManager(), "ad" + advertiser);
            idle();
            View sheet = a.getSupportFragmentManager().findFragmentByTag("ad" + advertiser).requireView();
            assertEquals(View.GONE, sheet.findViewById(Ids.adStars).getVisibility());
            assertEquals(View.GONE, sheet.findViewById(Ids.adIcon).getVisibility());
            TextView adv = sheet.findViewById(Ids.adAdvertiser);
            // A missing advertiser keeps its space but is hidden, unlike the stars and icon views,
            // which are removed.
            assertEquals(advertiser == null ? View.INVISIBLE : View.VISIBLE, adv.getVisibility());
            if (advertiser != null)
                assertEquals("Adv", adv.getText().toString());
        }
        // Recreated by the system, the sheet has no ad to show any more and goes.
        mainController.recreate();
        idle();
        assertNull(mainController.get().getSupportFragmentManager().findFragmentByTag("adAdv"));
    }
}
