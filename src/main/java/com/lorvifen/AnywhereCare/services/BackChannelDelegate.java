/*
 * Callbacks for back-channel request results, reconnect decisions and a legal-agreement prompt.
 */
package com.lorvifen.AnywhereCare.services;

public interface BackChannelDelegate {
    void displayLegalAgreement();
    void backChannelSuccess(LoginSetupResponse response);
    void backChannelError(LoginSetupResponse response);
    void backChannelShouldReconnect(boolean should);
}
