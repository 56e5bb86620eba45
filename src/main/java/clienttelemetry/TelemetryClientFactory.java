/*
 * Builds a ClientTelemetryServiceClient for the API descriptor set up in ClientTelemetryClient.
 * Every argument passes through unchanged except the options, which are cast to x_2.
 */
package clienttelemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.k_2;

import z6.d_2;
import z6.x_2;

final class TelemetryClientFactory extends com.google.android.gms.common.api.a_2.a_3 {
  @Override
  public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper, d_2 settings, Object options,
      com.google.android.gms.common.api.internal.e_2 callbacks, k_2 listener) {
    // An options object that is not an x_2 fails here with a ClassCastException.
    x_2 telemetryOptions = (x_2) options;
    return new ClientTelemetryServiceClient(context, looper, settings, telemetryOptions, callbacks, listener);
  }
}
