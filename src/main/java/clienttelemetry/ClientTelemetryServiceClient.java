/*
 * Binds to the telemetry service for the API set up in ClientTelemetryClient, and is built by
 * TelemetryClientFactory with the caller's options. F and G supply the service descriptor and the
 * start action string. B hands over the bundle taken from the options kept at construction. t
 * turns a bound IBinder into the ClientTelemetryServiceInterface that SendDataCallback later
 * calls.
 */
package clienttelemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.k_2;

import z6.d_2;
import z6.h_2;
import z6.x_2;

public final class ClientTelemetryServiceClient extends h_2 {
  private final x_2 options;

  public ClientTelemetryServiceClient(
          Context context,
          Looper looper,
          d_2 settings,
          x_2 options,
          com.google.android.gms.common.api.internal.e_2 callbacks,
          k_2 listener) {
    super(context, looper, 270, settings, callbacks, listener);
    this.options = options;
  }

  protected final String F() {
    return "com.google.android.gms.common.internal.service.IClientTelemetryService";
  }

  protected final String G() {
    return "com.google.android.gms.common.telemetry.service.START";
  }

  public final x6.d_2[] w() {
    return n7.d_2.b;

  }

  public final int l() {
    return 203390000;
  }

  @Override
  protected final boolean J() {
    return true;
  }

  @Override
  protected final Bundle B() {
    // The bundle comes from the options passed to the constructor, so two clients built with
    // different options send different bundles.
    return this.options.b();
  }

  @Override
  protected final IInterface t(IBinder binder) {
    ClientTelemetryServiceInterface clientTelemetryService = null;
    // A null binder gives null, not a wrapper around nothing.
    if (binder == null) {
      clientTelemetryService = null;
    } else {
      // This descriptor has to match the string returned by F, or the local lookup never finds the
      // interface.
      IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
      // queryLocalInterface returns an object only when the service lives in the same process.
      // Otherwise the raw binder is wrapped in a new ClientTelemetryServiceInterface.
      if (iInterface instanceof ClientTelemetryServiceInterface) {
        clientTelemetryService = (ClientTelemetryServiceInterface) iInterface;
      } else {
        clientTelemetryService = new ClientTelemetryServiceInterface(binder);
      }
    }
    return clientTelemetryService;

  }
}
