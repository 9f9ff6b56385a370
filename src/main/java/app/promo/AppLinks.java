/*
 * Opens a package's store listing or a web page, and checks whether a package is installed. The
 * two store methods first try a market link. They fall back to a web address only when no activity
 * handles that link, which shows up as ActivityNotFoundException.
 */
package app.promo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppLinks {

    private static Intent storeIntent(String packageName) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return goToMarket;
    }

    /** Opens the store listing; the web listing when no store app handles market links. */
    public static void openStore(Context context, String packageName) {
        try {
            context.startActivity(storeIntent(packageName));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "http://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /** Opens the store listing; the direct link when no store app handles market links. */
    public static void openStoreOrLink(Context context, String packageName, String link) {
        try {
            context.startActivity(storeIntent(packageName));
        } catch (ActivityNotFoundException e) {
            openUrl(context, link);
        }
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isInstalled(String packageName, Context context) {
        try {
            // Flags 0 asks for no extra details, since only whether the lookup throws matters;
            // NameNotFoundException means the package is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
