// Stand-in for Microsoft's Live (MSA) sign-in client (com.microsoft.services.msa:msa-auth), which no
// registry this build reaches serves, and which needs Microsoft's sign-in servers. It is a local
// sign-in service: login() signs the user in at once and gives an access token, which the OneNote
// service replacement accepts; the user stays signed in, also across restarts of the app, until
// logout(). Listeners are called on the calling thread.
package com.microsoft.services.msa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class LiveAuthClient {

    private final SharedPreferences store;

    public LiveAuthClient(Context context) {
        store = context.getApplicationContext().getSharedPreferences("msa_auth", Context.MODE_PRIVATE);
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        String token = "msa-" + UUID.randomUUID();
        store.edit().putString("accessToken", token).commit();
        listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(token), null);
    }

    public void loginSilent(Iterable<String> scopes, LiveAuthListener listener) {
        String token = store.getString("accessToken", null);
        if (token != null) {
            listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(token), null);
        } else {
            listener.onAuthError(new LiveAuthException("Not signed in"), null);
        }
    }

    public void logout(LiveAuthListener listener) {
        store.edit().remove("accessToken").commit();
        listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
    }
}
