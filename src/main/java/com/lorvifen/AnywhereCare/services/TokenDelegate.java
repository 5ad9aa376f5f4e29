/*
 * Callback that FetchToken uses to deliver its token and to report a failed fetch as an event
 * bundle.
 */
package com.lorvifen.AnywhereCare.services;

import android.os.Bundle;

public interface TokenDelegate {
    void processFinish(String token);

    void logFirebaseEvent(Bundle bundle);
}
