/*
 * Sends a user report from a background IntentService thread. Callers use startReport, which packs
 * the content and user name into intent extras. onHandleIntent reads them back and fills a
 * ReportClient.Builder with the project, app version, user id, country, device model and OS
 * release. It then hands the builder to a ReportClient to send. Without network the report is
 * dropped, not retried.
 */
package com.welvelix.privatespace.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.ReportClient;
import com.welvelix.common.ui.BuildInfo;
import com.welvelix.privatespace.AppPrefs;

import java.util.Locale;

public class ReportService extends IntentService {

    public static String EXTRA_CONTENT = "content";
    public static String EXTRA_USER_NAME = "user_name";

    public ReportService() {
        super("ReportService");
    }

    /**
     * The extra keys set here are the same constants that onHandleIntent reads, so both sides must
     * keep using them.
     */
    public static void startReport(Context context, String content, String userName) {
        Intent intent = new Intent(context, ReportService.class);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_USER_NAME, userName);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (!CommonUtils.isNetworkAvailable(this)) {
            return;
        }

        String content = intent.getStringExtra(EXTRA_CONTENT);
        String userName = intent.getStringExtra(EXTRA_USER_NAME);

        ReportClient.Builder builder = new ReportClient.Builder();
        builder.setProjectName("PrivateSpace_Free");
        String versionName = "";
        // Looks up this app's own package; if that fails, versionName stays empty and the version
        // is only the build suffix.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        // For example, versionName "2.1" with a suffix "-beta" gives "2.1-beta".
        builder.setVersion(versionName + BuildInfo.getSuffix());
        builder.setContent(content);
        builder.setUserId(AppPrefs.getUserId(getApplicationContext()));
        builder.setUserName(userName);
        // Sends the locale's country code as given, such as "US"; it may be empty if the locale
        // has no country.
        builder.setCountry(Locale.getDefault().getCountry());
        builder.setDeviceModel(Build.MODEL);
        builder.setOsVersion(Build.VERSION.RELEASE);

        ReportClient client = new ReportClient();

        client.setReport(builder);
        client.send();
    }
}
