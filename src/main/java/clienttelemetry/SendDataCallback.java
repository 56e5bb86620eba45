/*
 * Carries one telemetry payload from ClientTelemetryClient.a into the call that a(...) builds.
 * When run with the connected ClientTelemetryServiceClient and an h_2, it sends the payload
 * through the client's service interface and then calls c(null) on the h_2.
 */
package clienttelemetry;

import a8.h_2;

import com.google.android.gms.common.api.internal.m_2;

import z6.c_2;
import z6.u_2;

final class SendDataCallback implements m_2 {
  private final u_2 telemetryData;

  @Override
  public final void a(Object clientObject, Object taskSourceObject) {
    u_2 data = this.telemetryData;
    c_2 client = (ClientTelemetryServiceClient) clientObject;
    h_2 taskSource = (h_2) taskSourceObject;
    int n = ClientTelemetryClient.SDK_VERSION;
    ((ClientTelemetryServiceInterface) client.b()).sendTelemetryData(data);
    // Reached only if sendTelemetryData returns without throwing.
    taskSource.c(null);

  }

  SendDataCallback(u_2 telemetryData) {
    super();
    this.telemetryData = telemetryData;

  }
}
