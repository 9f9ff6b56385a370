/*
 * Base for song-list screens that load their data off the main thread as soon as the view exists
 * and run follow-up actions on the list behind a progress dialog. A load goes prepareLoad, then
 * onLoading on the main thread, loadInBackground on a worker thread, and onLoaded back on the main
 * thread. An action goes through ProgressTask instead: dialog shown, runInBackground on a worker,
 * dialog dismissed, then onTaskFinished acts on the shared songs list by its action code. Both
 * tasks run on the shared thread pool, so a load and an action can overlap.
 */
package com.media.musicplayer.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.model.Song;
import com.mp3player.equalizer.musicplayer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AsyncListFragment extends Fragment {

    /**
     * Runs the subclass's runInBackground under a blocking "please wait" dialog, then hands its
     * action code to onTaskFinished on the main thread.
     */
    private static class ProgressTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so a running task does not keep a closed fragment in memory; the reference
         * itself is never null, only what get() returns can be. A fragment gone, or detached from
         * its activity, by the time the work or its result arrives is skipped.
         */
        WeakReference<AsyncListFragment> fragmentRef;
        /**
         * Created in onPreExecute and dismissed in onPostExecute only if it is still showing.
         */
        ProgressDialog progressDialog;
        /**
         * One of the codes passed by the start methods below; carried unchanged to onTaskFinished.
         */
        int action;

        ProgressTask(AsyncListFragment fragment, int action) {
            this.action = action;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            AsyncListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.runInBackground();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AsyncListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.onTaskFinished(action);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef != null) {
                progressDialog = new ProgressDialog(fragmentRef.get().getActivity());
                progressDialog.setMessage(fragmentRef.get().getString(R.string.dialog_waiting));
                progressDialog.show();
            }
        }
    }

    /**
     * Drives the load cycle; unlike ProgressTask it shows no dialog and leaves any loading
     * indicator to onLoading.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Void> {

        WeakReference<AsyncListFragment> fragmentRef;

        LoadTask(AsyncListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            AsyncListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.loadInBackground();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AsyncListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.onLoaded();
            }
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef != null) {
                fragmentRef.get().onLoading();
            }
        }
    }

    /**
     * Replaced by a new empty list each time the view is created, before the first load; package
     * code can reach it, and it is the list passed to MediaLibrary when an action finishes.
     */
    List<Song> songs;

    protected abstract void initViews(View view);
    protected abstract void onLoaded();
    protected abstract void onLoading();
    protected abstract void onRefreshRequested();
    /**
     * Called on a worker thread by ProgressTask, so it must not touch views.
     */
    protected abstract void runInBackground();
    /**
     * Called on a worker thread by LoadTask; results belong in fields that onLoaded reads on the
     * main thread.
     */
    protected abstract void loadInBackground();
    /**
     * Runs on the caller's thread just before the load task starts.
     */
    protected abstract void prepareLoad();

    // Action codes: 4097 adds the songs to the queue, 4098 plays them next, 4105 refreshes.
    private void onTaskFinished(int action) {
        // Codes not listed here do nothing.
        switch (action) {
            case 4097:
                MediaLibrary.addToQueue(getActivity(), songs);
                break;
            case 4098:
                MediaLibrary.playNext(getActivity(), songs);
                break;
            
            case 4105:
                onRefreshRequested();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        songs = new ArrayList<>();
        reload();
    }

    public void reload() {
        prepareLoad();
        LoadTask task = new LoadTask(this);
        // THREAD_POOL_EXECUTOR lets this run in parallel with other tasks instead of queuing
        // behind them on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void startAddToQueueTask() {
        ProgressTask task = new ProgressTask(this, 4097);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void startPlayNextTask() {
        ProgressTask task = new ProgressTask(this, 4098);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    void startShufflePlayTask() {
        // Uses code 4105, so on finishing it calls onRefreshRequested rather than a MediaLibrary
        // method.
        ProgressTask task = new ProgressTask(this, 4105);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
