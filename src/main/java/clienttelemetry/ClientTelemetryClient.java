/*
 * Lets callers send one telemetry payload over Google Play services and get back a g_2<Void>. The
 * static block joins a client key and a TelemetryClientFactory into the API descriptor that every
 * instance is built with. a(...) then wraps the payload in a SendDataCallback, builds a call
 * around it and hands the call to the inherited d(...).
 */
package clienttelemetry;

import a8.g_2;

import android.content.Context;

import com.google.android.gms.common.api.internal.q_2;

import z6.u_2;
import z6.w_2;
import z6.x_2;

public final class ClientTelemetryClient extends com.google.android.gms.common.api.b_2<x_2> implements w_2 {
  public static final int SDK_VERSION;
  private static final com.google.android.gms.common.api.a_2.g_2<ClientTelemetryServiceClient> CLIENT_KEY;
  private static final com.google.android.gms.common.api.a_2.a_3<ClientTelemetryServiceClient, x_2> CLIENT_FACTORY;
  private static final com.google.android.gms.common.api.a_2<x_2> API;

  static {
    SDK_VERSION = 0;
    CLIENT_KEY = new com.google.android.gms.common.api.a_2.g_2<>();
    CLIENT_FACTORY = new TelemetryClientFactory();
    // This has to run after CLIENT_FACTORY and CLIENT_KEY are assigned, because the descriptor
    // captures both. Moving it earlier would pass nulls.
    API = new com.google.android.gms.common.api.a_2<>("ClientTelemetry.API", CLIENT_FACTORY, CLIENT_KEY);
  }

  public ClientTelemetryClient(Context context, x_2 options) {
    super(context, API, options, com.google.android.gms.common.api.b_2.a_2.c);
  }

  @Override
  public final g_2<Void> a(u_2 telemetryData) {
    q_2.a_2 builder = q_2.a();
    builder.d(n7.d_2.a);
    builder.c(false);
    // A new callback per call ties each payload to its own request, so calls that run at the same
    // time never share data.
    SendDataCallback dataCallback = new SendDataCallback(telemetryData);
    builder.b(dataCallback);
    q_2 call = builder.a();
    return this.d(call);

  }

}
