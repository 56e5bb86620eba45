// Part of the Live (MSA) sign-in stand-in (see LiveAuthClient.java): a signed-in session.
package com.microsoft.services.msa;

public class LiveConnectSession {

    private final String accessToken;

    LiveConnectSession(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
