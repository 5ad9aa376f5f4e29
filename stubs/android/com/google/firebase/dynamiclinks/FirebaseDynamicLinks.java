/*
 * Stand-in for Firebase Dynamic Links, which no registry here serves: the deep link is the
 * dynamic link's "link" query parameter, and an intent that carries no dynamic link gives null
 * data. Resolving short links is Google's service and is not rebuilt.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        String link = (data == null) ? null : data.getQueryParameter("link");
        // The task never fails here, unlike Firebase's.
        return new Task<>(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)), null);
    }
}
