/*
 * Checks for a newer app version and shows the user the outcome. checkNewVersion does the blocking
 * network call and, when a newer version exists, stores it in AppPrefs. FragmentTask runs that
 * check off the main thread, then on the main thread shows the result only for a manual check
 * whose screen is still alive. The dialog reads the version name from AppPrefs, so it depends on
 * checkNewVersion having stored it first.
 */
package com.welvelix.privatespace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.welvelix.common.ReportClient;
import com.welvelix.common.ui.MarketHelper;
import com.welvelix.privatespacefree.R;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.Properties;

public class TaskHelper {

    /**
     * Asks the maker's server for the latest version. A newer one than installed is stored as the
     * new-version code and name, and true is returned; the same or an older one, or no answer,
     * gives false.
     */
    public static boolean checkNewVersion(Context context) {
        // A blocking network call, so this method must not run on the main thread; FragmentTask
        // runs it in the background.
        String answer = ReportClient.get("/version?project=PrivateSpace_Free");
        if (answer == null) {
            return false;
        }
        try {
            Properties version = new Properties();
            // The answer is parsed as key=value lines, for example "version_code=42" and
            // "version_name=2.1".
            version.load(new StringReader(answer));
            long code = Long.parseLong(version.getProperty("version_code", "0").trim());
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // A missing code defaults to 0, which is never newer, so an answer without it returns
            // false.
            if (code <= installed) {
                return false;
            }
            // The name defaults to empty when absent; the dialog title then shows an empty version
            // name.
            AppPrefs.setNewVersion(context, code, version.getProperty("version_name", "").trim());
            return true;
        } catch (IOException | NumberFormatException | PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The version check run for a screen, which is held weakly. A manual check tells the user the
     * result: the new version with an upgrade button, or that this one is the latest.
     */
    public abstract static class FragmentTask {
        /**
         * Held weakly, so a check still running doesn't keep a closed screen in memory.
         */
        private final WeakReference<FragmentActivity> activityRef;
        /**
         * The application context outlives the activity, so the background check can still use it
         * after the screen closes.
         */
        private final Context appContext;
        /**
         * When false, the check stays silent and shows the user nothing.
         */
        private final boolean isManual;

        public FragmentTask(FragmentActivity activity, boolean isManual) {
            this.activityRef = new WeakReference<FragmentActivity>(activity);
            this.appContext = activity.getApplicationContext();
            this.isManual = isManual;
        }

        public FragmentActivity getHostActivity() {
            FragmentActivity activity = activityRef.get();
            // A finishing activity counts as gone, so nothing is shown on a screen that is
            // closing.
            return activity == null || activity.isFinishing() ? null : activity;
        }

        public void execute() {
            // An AsyncTask runs doInBackground off the main thread and onPostExecute back on it,
            // so the network call stays off the UI thread and the UI is touched only from the main
            // thread.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return checkNewVersion(appContext);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onUpdateResult(result);
                }
            }.execute();
        }

        protected void onUpdateResult(Boolean result) {
            final FragmentActivity activity = getHostActivity();
            // An automatic check still stores a newer version through checkNewVersion, but shows
            // nothing.
            if (!isManual || activity == null) {
                return;
            }
            if (!result) {
                Toast.makeText(activity, R.string.toast_no_new_version, Toast.LENGTH_LONG).show();
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.dialog_title_new_version_available,
                            AppPrefs.getNewVersionName(appContext)))
                    .setMessage(R.string.dialog_content_new_version_available)
                    .setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the app store on this app's own package so the user can
                            // upgrade.
                            MarketHelper.openMarket(activity, activity.getPackageName());
                        }
                    })
                    .setNegativeButton(R.string.btn_not_now, null)
                    .show();
        }
    }
}
