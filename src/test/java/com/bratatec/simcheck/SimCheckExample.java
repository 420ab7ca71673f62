/*
 * The example: plays the host app under Robolectric. It opens a session on the SIM check API
 * stand-in, gives the device two SIMs, one whose number the subscription manager stores and one
 * answered by the USSD stand-in, runs the check as an app would and prints what the callback got.
 * Run it with: mvn -B test -Dtest=SimCheckExample
 */
package com.bratatec.simcheck;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import stubs.SimCheckApi;
import stubs.UssdNetwork;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UssdNetwork.class)
public class SimCheckExample {
  @Test public void runsOneCheck() throws Exception {
    SimCheckApi.start();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    String[] session = SimCheckApi.open(activity.getPackageName(), "IN", true);

    // The device: telephony, both permissions, and two SIMs on an Indian Airtel network.
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    SubscriptionManager subscriptions = activity.getSystemService(SubscriptionManager.class);
    shadowOf(subscriptions).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(1).setCountryIso("in").buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(2).setCountryIso("in").setCarrierName("Airtel").buildSubscriptionInfo());
    shadowOf(subscriptions).setPhoneNumber(1, "+919812345678");
    for (int id = 1; id <= 2; id++) {
      TelephonyManager sim = new TelephonyManager(activity, id);
      shadowOf(activity.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(id, sim);
      UssdNetwork network = Shadow.extract(sim);
      network.setSimOperator("40410");
      network.reply = "Your mobile number is 9876543210. Balance Rs 10";
    }

    String[] received = {null};
    FnfSimCheck.run(activity, session[0], session[1], new FnfSimCheck.Callback() {
      @Override public void onComplete(JSONObject result) { received[0] = "onComplete: " + result; }
      @Override public void onError(String message) { received[0] = "onError: " + message; }
    });
    while (received[0] == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
    System.out.println(received[0]);
  }
}
