/*
 * Stand-in for Firebase Dynamic Links' PendingDynamicLinkData, which no registry here serves.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri _link;

    PendingDynamicLinkData(Uri link) {
        _link = link;
    }

    public Uri getLink() {
        return _link;
    }
}
