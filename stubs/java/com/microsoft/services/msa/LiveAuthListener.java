// Part of the Live (MSA) sign-in stand-in (see LiveAuthClient.java): what a sign-in call reports.
package com.microsoft.services.msa;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
