/*
 * Stand-in for the carrier network, which Robolectric's TelephonyManager never reaches: a shadow,
 * handed to Robolectric with @Config(shadows = UssdNetwork.class), that answers sendUssdRequest on
 * the given Handler with the reply set for this subscription's TelephonyManager, or fails where
 * none is set. It records each code it was sent.
 */
package stubs;

import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class UssdNetwork extends ShadowTelephonyManager {
  public String reply;
  public final List<String> received = new CopyOnWriteArrayList<>();

  @Implementation
  protected void sendUssdRequest(String request, TelephonyManager.UssdResponseCallback callback, Handler handler) {
    received.add(request);
    String text = reply;
    handler.post(() -> {
      if (text == null) callback.onReceiveUssdResponseFailed(realTelephonyManager, request, TelephonyManager.USSD_RETURN_FAILURE);
      else callback.onReceiveUssdResponse(realTelephonyManager, request, text);
    });
  }
}
