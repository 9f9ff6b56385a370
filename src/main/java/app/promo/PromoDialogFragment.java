/*
 * Shows a dialog grid of other apps and refreshes its source list. fetchAppList downloads the list
 * on a plain thread into a cache file. AppListLoader reads that file, or a bundled raw resource
 * when it is absent, parses the JSON, drops this app and installed ones, sorts by priority, caps
 * the list at nine and hands it back on the main thread. onAppsLoaded refills the adapter's list
 * and starts a new download for the next load. A click posts a tracking request in the background
 * and opens a store page or link chosen by the entry's bundle type.
 */
package app.promo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoDialogFragment extends AppCompatDialogFragment {

    /**
     * One parsed list entry; bundleType picks the click action in onAppClicked: 0 opens the store,
     * 1 opens store or link, anything else opens directLink.
     */
    private static class AppInfo {
        int priority = 0;
        String title;
        String bundleId;
        String directLink;
        String iconUrl;
        int bundleType = 0;
    }

    /**
     * Posts the clicked app's bundle id as a JSON body on a background thread; it returns nothing
     * to the UI.
     */
    private static class ClickTracker extends AsyncTask<AppInfo, Void, Void> {

        @Override
        protected Void doInBackground(AppInfo... params) {

            // Only the first app passed in is reported.
            if (params.length > 0) {
                AppInfo app = params[0];
                try {
                    URL url = new URL("https://api.crossapps.example/afc_game/index.php/AppRoom/ClickSubmit/YOUR_API_KEY");
                    HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                    httpUrlConnection.setRequestMethod("POST");
                    httpUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    httpUrlConnection.setRequestProperty("Accept", "application/json");
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setDoInput(true);

                    // The body has a single field, for example {"bundle_id":"<bundleId>"}.
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("bundle_id", app.bundleId);

                    DataOutputStream outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                    outputStream.writeBytes(jsonParam.toString());
                    outputStream.flush();
                    outputStream.close();

                    // The buffered request goes out only when its response is asked for.
                    httpUrlConnection.getResponseCode();
                    httpUrlConnection.disconnect();
                } catch (Exception e) {
                    // Any failure is only printed; the click is not retried and the user's
                    // navigation does not depend on it.
                    System.out.println(e.getMessage());
                }
            }

            return null;
        }
    }

    /**
     * Grid adapter over the fragment's own list object, so in-place changes plus
     * notifyDataSetChanged are enough to refresh it.
     */
    private static class AppAdapter extends BaseAdapter {

        private Context context;
        private List<AppInfo> apps;

        AppAdapter(Context context, List<AppInfo> apps) {
            this.context = context;
            this.apps = apps;
            // One options object for every row: the same placeholder is shown while loading and on
            // error, and images are center-cropped.
            options = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(Drawables.placeholder)
                    .error(Drawables.placeholder)
                    .centerCrop();
        }

        private final com.bumptech.glide.request.RequestOptions options;

        class ViewHolder {
            ImageView icon;
            TextView title;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onAppClicked looks entries up by position instead.
            return 0;
        }

        /**
         * Inflates a row only when no recycled view is given and caches its child views in the
         * tag, so reused rows skip the lookups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppAdapter.ViewHolder holder;
            if (convertView == null) {
                LayoutInflater applicationInflater = LayoutInflater.from(context);
                convertView = applicationInflater.inflate(Layouts.appItem, null);

                holder = new AppAdapter.ViewHolder();
                holder.icon = convertView.findViewById(Ids.appIcon);
                holder.title = convertView.findViewById(Ids.appTitle);
                convertView.setTag(holder);
            } else {
                holder = (AppAdapter.ViewHolder) convertView.getTag();
            }

            final AppInfo app = apps.get(position);

            holder.title.setText(app.title);
            // Glide binds the request to this ImageView, so a recycled row's earlier load is
            // replaced by the new one.
            com.bumptech.glide.Glide.with(context).load(app.iconUrl).apply(options).into(holder.icon);

            return convertView;
        }
    }

    /**
     * Both stay null until onViewCreated creates them.
     */
    private List<AppInfo> apps = null;
    private AppAdapter adapter = null;

    /**
     * The click is recorded first, then the app opens. For example, an entry with bundleType 1
     * goes to openStoreOrLink with both its bundle id and direct link.
     */
    private void onAppClicked(final AdapterView parent, final View view, final int position, final long id) {
        AppInfo app = apps.get(position);
        trackClick(app);
        switch (app.bundleType) {
            case 0:
                AppLinks.openStore(requireContext(), app.bundleId);
                break;
            case 1:
                AppLinks.openStoreOrLink(requireContext(), app.bundleId, app.directLink);
                break;
            default:
                AppLinks.openUrl(requireContext(), app.directLink);
                break;
        }
    }

    /**
     * The list is cleared and refilled rather than replaced, keeping the reference the adapter
     * holds. The new download it starts only changes the cache file read by the next load.
     */
    private void onAppsLoaded(List apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        this.adapter.notifyDataSetChanged();
        fetchAppList(getContext());
    }

    /**
     * Runs on a new thread each call, so it never blocks the caller; the result lands only on
     * disk, not in any open dialog.
     */
    static void fetchAppList(final Context context) {
        new Thread(() -> {
            try {
                URL url = new URL("https://api.crossapps.example/afc_game/index.php//AppRoom/getorderby/priority/18/YOUR_API_KEY");
                URLConnection connection = url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Written aside and then renamed, so the loader never reads a half-written list.
                File tmpFile = new File(context.getCacheDir(), "cross_apps.txt.replace.part");
                FileOutputStream fs = new FileOutputStream(tmpFile);
                String line;

                while (true) {
                    line = reader.readLine();
                    if ( line == null )
                        break;
                    fs.write(line.getBytes());
                    // System.lineSeparator exists only from KITKAT, so older devices write a plain
                    // newline instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        fs.write(System.lineSeparator().getBytes());
                    else
                        fs.write("\n".getBytes());
                }

                fs.flush();
                fs.close();
                reader.close();
                // After this rename, AppListLoader reads the downloaded list instead of the
                // bundled resource.
                tmpFile.renameTo(new File(context.getCacheDir(), "cross_apps.txt.replace"));

            } catch (Exception e) {
                // A failure before the rename leaves any earlier cache file as it was.
                e.printStackTrace();
            }

        }).start();
    }

    private void trackClick(AppInfo app) {
        // The thread pool executor lets tracking tasks run in parallel instead of queueing behind
        // other AsyncTasks.
        new ClickTracker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GridView list = view.findViewById(Ids.appGrid);
        // A fresh list and adapter are made each time the view is created, and the loader then
        // fills them asynchronously.
        apps = new ArrayList<>();
        adapter = new AppAdapter(getActivity(), apps);
        list.setOnItemClickListener(this::onAppClicked);
        list.setAdapter(adapter);
        new AppListLoader(this::onAppsLoaded, requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "loc666666666screen");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        Window window = dlg.getWindow();
        // A transparent window lets the layout's own background and shape show instead of the
        // default dialog frame.
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dlg;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog title; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(Layouts.promoDialog, container, false);
    }

    private static class AppListLoader extends AsyncTask<String, Void, String> {

        public interface Callback {
            void onLoaded(List<AppInfo> apps);
        }

        @SuppressLint("StaticFieldLeak")
        Context context;
        Callback callback;
        String packageName;
        /**
         * Results collect here and reach the fragment through the callback in onPostExecute.
         */
        List<AppInfo> apps = new ArrayList<>();

        AppListLoader(Callback callback, Context context) {
            this.callback = callback;
            this.context = context;
            this.packageName = context.getPackageName();
        }

        private void sortByPriority(List<AppInfo> apps) {

            // Descending by priority: priorities 3, 10 and 7 end up ordered 10, 7, 3.
            Collections.sort(apps, (o1, o2) -> o2.priority - o1.priority);

        }

        /**
         * An unknown name gives identifier 0, so getString throws; the caller catches that and
         * keeps the JSON title.
         */
        private static String getStringByName(Context context, String name) {
            String packageName = context.getPackageName();
            int resId = context.getResources().getIdentifier(name, "string", packageName);
            return context.getString(resId);
        }

        // Keeps at most the first nine apps.
        private void limitApps() {
            // After sorting this keeps the nine highest priorities: 12 entries shrink to 9, and 5
            // stay 5.
            List<AppInfo> tmpApps = new ArrayList<>(apps);

            apps.clear();
            for (int i = 0; i < tmpApps.size(); i++) {
                apps.add(tmpApps.get(i));
                if ( apps.size() >= 9 )
                    break;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // The downloaded cache wins whenever it exists; otherwise the bundled raw list is
                // used.
                File f = new File(context.getCacheDir(), "cross_apps.txt.replace");
                BufferedReader reader;
                if (f.exists()) {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                } else {
                    InputStream inputStream = context.getResources().openRawResource(RawFiles.crossApps);
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                }

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ( (line = reader.readLine()) != null )
                    stringBuilder.append(line);
                reader.close();

                // Every key is read with getInt or getString, which throw when a key is missing.
                // The outer catch then ends loading, leaving only the entries added so far,
                // unsorted and uncapped.
                JSONArray jsonArray = new JSONArray(stringBuilder.toString());

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    AppInfo info = new AppInfo();
                    info.priority = object.getInt("priority");
                    info.title = object.getString("title");
                    info.bundleId = object.getString("bundle_id");
                    info.iconUrl = object.getString("icon_url");
                    info.directLink = object.getString("direct_link");
                    info.bundleType = object.getInt("bundle_type");
                    String resId = object.getString("res_id");
                    // Store entries take their title from a string resource named by res_id; if
                    // that lookup fails, the JSON title stays.
                    if ( info.bundleType == 0) {
                        try {
                            info.title = getStringByName(context, resId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The check against this app's own package ignores case, and entries that
                    // AppLinks.isInstalled reports as present are dropped.
                    if ( !info.bundleId.equalsIgnoreCase(packageName) && !AppLinks.isInstalled(info.bundleId, context) )
                        apps.add(info);
                }

                // Sorting must come before limitApps, or the cap would keep the first nine in file
                // order instead of the top nine.
                sortByPriority(apps);
                limitApps();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result travels in the apps field, not in this return value.
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            if (callback != null)
                callback.onLoaded(apps);
        }
    }

}
