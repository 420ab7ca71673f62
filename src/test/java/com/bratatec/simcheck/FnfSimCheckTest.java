/*
 * Exercises FnfSimCheck.run end to end under Robolectric. Each test shapes a simulated device: the
 * telephony feature, permissions, active subscriptions, SIM slot states and USSD replies through
 * the UssdNetwork shadow. It then opens a session on the local SimCheckApi server, runs the check
 * and waits for the callback. Callback outcomes pile up in the shared results list, and next()
 * takes them off in arrival order, so one pending check can be overtaken by another's error. setUp
 * grants telephony and READ_PHONE_STATE, so tests that need another device change and restore
 * them.
 */
package com.bratatec.simcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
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
public class FnfSimCheckTest {
  /**
   * Holds each callback outcome in arrival order: a JSONObject from onComplete or a String from
   * onError. next() removes what it returns, so a test sees only new outcomes.
   */
  private final List<Object> results = new ArrayList<>();
  /**
   * Every SubscriptionInfo added by subscription(). The whole list is set again on each call so
   * that earlier SIMs stay active. JUnit makes a new instance per test, so it starts empty.
   */
  private final List<SubscriptionInfo> subscriptions = new ArrayList<>();
  private final FnfSimCheck.Callback callback = new FnfSimCheck.Callback() {
    @Override public void onComplete(JSONObject result) { results.add(result); }
    @Override public void onError(String message) { results.add(message); }
  };
  private Activity activity;

  @Before public void setUp() throws Exception {
    // The server starts once per JVM, so calling this before every test only opens it the first
    // time; sessions from earlier tests stay on it.
    SimCheckApi.start();
    activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
  }

  /** Adds an active subscription with its own TelephonyManager, which the network stand-in shadows. */
  private UssdNetwork subscription(int id, String countryIso, String number) {
    // A manager bound to this subscription id. Because UssdNetwork shadows TelephonyManager, it
    // carries its own USSD reply and record of codes sent.
    TelephonyManager manager = new TelephonyManager(activity, id);
    // Registers that manager for the id on the default manager's shadow, so per-subscription
    // lookups reach this instance.
    shadowOf(activity.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(id, manager);
    subscriptions.add(SubscriptionInfoBuilder.newBuilder().setId(id).setCountryIso(countryIso).setNumber(number).setCarrierName("Airtel").buildSubscriptionInfo());
    shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(subscriptions);
    UssdNetwork network = Shadow.extract(manager);
    // Operator 40410 with carrier Airtel is the pair SimUssdPolicyTest maps to *282# for India.
    network.setSimOperator("40410");
    return network;
  }

  private Object next() throws InterruptedException {
    int count = results.size();
    // Polls up to 3000 times, idling the main looper and sleeping 10 ms each time, about 30 s in
    // all, until a new outcome appears.
    for (int i = 0; i < 3000 && results.size() == count; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
    // Gives the first outcome that arrived after the call. If none came in time, the list is still
    // count long and remove throws IndexOutOfBoundsException, which fails the test.
    return results.remove(count);
  }

  private Object check(String[] session) throws InterruptedException {
    FnfSimCheck.run(activity, session[0], session[1], callback);
    return next();
  }

  /** Runs a check for this app's package and gives the report the server kept. */
  private JSONObject report(boolean ussd) throws Exception {
    String[] session = SimCheckApi.open(activity.getPackageName(), "IN", ussd);
    JSONObject result = (JSONObject) check(session);
    assertEquals("completed", result.getString("status"));
    // Returns the copy the server stored, so assertions check what was actually posted.
    return SimCheckApi.report(session[0]);
  }

  @Test public void reportsEachSubscriptionsNumberToTheServer() throws Exception {
    subscription(1, "in", "");
    subscription(2, "", "09123456789");
    // SIM 1 has a number only in the subscription manager, with spaces. SIM 2 has one only in its
    // SubscriptionInfo, with a leading 0 and no country ISO.
    shadowOf(activity.getSystemService(SubscriptionManager.class)).setPhoneNumber(1, "+91 98765 43210");
    String[] session = SimCheckApi.open(activity.getPackageName(), "IN", false);
    JSONObject result = (JSONObject) check(session), report = SimCheckApi.report(session[0]);
    assertEquals(session[0], result.getString("id"));
    assertEquals(report.toString(), result.getJSONObject("report").toString());
    assertEquals("present", report.getString("state"));
    assertEquals("present", report.getString("sim_presence"));
    assertEquals(2, report.getInt("sim_count"));
    // Both become +91 followed by ten digits, in SIM order: spaces go and the leading 0 of
    // 09123456789 is dropped.
    assertEquals("[\"+919876543210\",\"+919123456789\"]", report.getJSONArray("numbers").toString());
    // One count per SIM for the method that found its number; ussd stays 0 because the session was
    // opened with USSD off.
    assertEquals("{\"subscription_manager\":1,\"line1\":0,\"subscription_info\":1,\"ussd\":0,\"unavailable\":0}", report.getJSONObject("lookup_methods").toString());
  }

  @Test public void errorsReachTheCallback() throws Exception {
    String[] session = SimCheckApi.open(activity.getPackageName(), "IN", false);
    // ID_CHARS holds only upper-case letters, so a lowercased id no longer names the session.
    assertEquals("Invalid check session.", check(new String[] {session[0].toLowerCase(), session[1]}));
    assertEquals("Invalid check session.", check(new String[] {session[0], session[1].substring(1)}));
    // Replacing every character with A keeps the token's length, so only its value is wrong and
    // the error is about the token, not the session.
    assertEquals("Invalid check token.", check(new String[] {session[0], session[1].replaceAll(".", "A")}));
    // Left pending on purpose: the check on the next line starts while this one runs, so its error
    // is the first new outcome and this check's result follows.
    FnfSimCheck.run(activity, session[0], session[1], callback);
    assertEquals("Another SIM check is running.", check(SimCheckApi.open(activity.getPackageName(), "IN", false)));
    assertTrue(next() instanceof JSONObject);
    // A session for another package: the check must refuse it before posting, so the server keeps
    // no report.
    String[] other = SimCheckApi.open("com.example.other", "IN", false);
    assertEquals("This check belongs to another Android package.", check(other));
    assertNull(SimCheckApi.report(other[0]));
  }

  @Test public void reportStatesWithoutNumbers() throws Exception {
    // Without the telephony feature the check still completes, with state unsupported; report()
    // asserts the completed status.
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
    assertEquals("unsupported", report(false).getString("state"));
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    assertEquals("permission_denied", report(false).getString("state"));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    // subscriptions is empty here, so no SIM is listed and presence comes from the two slot states
    // below.
    shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(subscriptions);
    TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
    shadowOf(telephony).setActiveModemCount(2);
    shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
    shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
    JSONObject report = report(false);
    assertEquals("absent", report.getString("state"));
    assertEquals("absent", report.getString("sim_presence"));
  }

  @Test public void ussdReadsTheNumberFromTheCarriersReply() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    // No country ISO and no stored number, so only the USSD reply can yield the number.
    UssdNetwork network = subscription(1, "", "");
    network.reply = "Your mobile number is 9876543210. Balance Rs 10";
    JSONObject report = report(true);
    assertEquals(List.of("*282#"), network.received);
    assertEquals("[\"+919876543210\"]", report.getJSONArray("numbers").toString());
    assertEquals(1, report.getJSONObject("lookup_methods").getInt("ussd"));
  }

  @Test public void ussdIsNotSentWhileBlocked() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    UssdNetwork network = subscription(1, "", "");
    network.reply = "Your mobile number is 9876543210.";
    // The VoIP flag is static state on FnfSimCheck; finally clears it so later checks are not
    // blocked.
    FnfSimCheck.setVoipCallActive(true);
    try { assertEquals(1, report(true).getJSONObject("lookup_methods").getInt("unavailable")); }
    finally { FnfSimCheck.setVoipCallActive(false); }
    // An off-hook call on this SIM also blocks USSD, which gives unavailable.
    network.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    assertEquals(1, report(true).getJSONObject("lookup_methods").getInt("unavailable"));
    network.setCallState(TelephonyManager.CALL_STATE_IDLE);
    assertTrue(network.received.isEmpty());
    assertEquals(1, report(true).getJSONObject("lookup_methods").getInt("ussd"));
    // A check straight after the one that used USSD expects unavailable again, and the next line
    // confirms no second request went out.
    assertEquals(1, report(true).getJSONObject("lookup_methods").getInt("unavailable"));
    assertEquals(List.of("*282#"), network.received);
  }
}
