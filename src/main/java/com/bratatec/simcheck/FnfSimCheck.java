/*
 * Runs one SIM check session from start to finish on a background thread. It fetches a session
 * config from the server, checks that the config names this app's package, builds a SIM report
 * from the telephony APIs and posts it back. The server's reply, or an error message, then goes to
 * the callback on the main thread. The static RUNNING flag allows only one session at a time. The
 * VOIP flag, set by the host app, blocks USSD. Number lookup goes through SimNumberLookup, with a
 * USSD fallback chosen by SimUssdPolicy.
 */
package com.bratatec.simcheck;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FnfSimCheck {
  /**
   * Both callback methods are always invoked through MAIN, never on the worker thread.
   */
  public interface Callback { void onComplete(JSONObject result); void onError(String message); }
  /**
   * RUNNING rules out overlapping sessions. VOIP is read from both the worker and the main thread.
   */
  private static final AtomicBoolean RUNNING = new AtomicBoolean(), VOIP = new AtomicBoolean();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /** Set true while a VoIP call is active; USSD lookups are skipped meanwhile. */
  public static void setVoipCallActive(boolean active) { VOIP.set(active); }

  public static void run(Activity activity, String checkId, String token, Callback callback) {
    if (activity == null || callback == null) throw new IllegalArgumentException("Activity and callback required");
    // Malformed ids or tokens are rejected before any network use. The id must be exactly 26
    // characters from the pattern's uppercase set, and the token 43 letters, digits, underscores
    // or dashes. The error is still delivered asynchronously.
    if (checkId == null || !checkId.matches("[0-9A-HJKMNP-TV-Z]{26}") || token == null || !token.matches("[A-Za-z0-9_-]{43}"))
      { MAIN.post(() -> callback.onError("Invalid check session.")); return; }
    // compareAndSet claims the single slot atomically, so a second caller gets an error instead of
    // waiting. The finally block releases the slot even on failure.
    if (!RUNNING.compareAndSet(false, true)) { MAIN.post(() -> callback.onError("Another SIM check is running.")); return; }
    new Thread(() -> {
      try {
        JSONObject config = request(checkId, token, null);
        // A config whose package_name differs from the calling app aborts the check before any
        // telephony data is read.
        if (!activity.getPackageName().equals(config.optString("package_name"))) throw new IOException("This check belongs to another Android package.");
        JSONObject report = read(activity, config);
        JSONObject result = request(checkId, token, report);
        MAIN.post(() -> callback.onComplete(result));
      } catch (Exception e) {
        // Only IOException messages, written here or taken from the server's error object, reach
        // the callback. Other exceptions get a generic retry message.
        String message = e instanceof IOException ? e.getMessage() : "SIM check could not complete. Retry this check session while it is valid.";
        MAIN.post(() -> callback.onError(message));
      } finally { RUNNING.set(false); }
    }, "FNF-SIM-Check").start();
  }

  /**
   * A null body GETs the session config; a non-null body POSTs the report to the /report path.
   * Either way the method returns the response's "data" object.
   */
  private static JSONObject request(String id, String token, JSONObject body) throws Exception {
    URL url = new URL("https://api.example/api/v1/sim-check/device/" + id + (body == null ? "" : "/report"));
    HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
    // Redirects are not followed, so a 3xx reply lands in the non-2xx branch and fails.
    c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(15000);
    c.setRequestProperty("X-FNF-Check-Token", token); c.setRequestProperty("Accept", "application/json");
    try { if (body != null) { c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json"); c.setDoOutput(true);
      byte[] b = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(b.length); try (OutputStream o = c.getOutputStream()) { o.write(b); }}
    // Error bodies are still read so that the server's error message can be shown.
    int code = c.getResponseCode(); InputStream in = code < 200 || code >= 300 ? c.getErrorStream() : c.getInputStream();
    if (in == null) throw new IOException("SIM API is temporarily unavailable.");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream input = in) {
      byte[] b = new byte[4096];
      for (int n; (n = input.read(b)) != -1;) {
        // Caps the body at one million bytes. For example, with 999,000 bytes already buffered, a
        // 4,096-byte chunk throws instead of being added.
        if (out.size() + n > 1_000_000) throw new IOException("Invalid SIM API response.");
        out.write(b, 0, n);
      }
    }
    JSONObject reply = new JSONObject(out.toString("UTF-8"));
    // A non-2xx status, or ok not being true, throws with error.message when it is present.
    if (code < 200 || code >= 300 || !reply.optBoolean("ok")) throw new IOException(reply.optJSONObject("error") == null ? "SIM check unavailable." : reply.getJSONObject("error").optString("message"));
    return reply.getJSONObject("data"); } finally { c.disconnect(); }
  }

  /**
   * Fresh zero counters. read resets to these on any exception, so partial counts are never
   * reported.
   */
  private static JSONObject methods() throws JSONException { return new JSONObject().put("subscription_manager", 0).put("line1", 0).put("subscription_info", 0).put("ussd", 0).put("unavailable", 0); }

  private static JSONObject read(Activity activity, JSONObject config) throws Exception {
    // state stays unknown when the subscription list is null or holds more than four entries.
    String state = "unknown"; int count = 0; JSONArray values = new JSONArray(); JSONObject methods = methods();
    if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) state = "unsupported";
    else if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) state = "permission_denied";
    else try {
      SubscriptionManager sm = activity.getSystemService(SubscriptionManager.class);
      List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
      if (subs != null && subs.size() <= 4) {
        // With zero active subscriptions, the card states decide between absent and unknown.
        count = subs.size(); state = count == 0 ? ("absent".equals(presence(activity)) ? "absent" : "unknown") : "present";
        for (SubscriptionInfo sub : subs) {
          // The subscription's own country ISO wins. An empty one falls back to the server's
          // country_hint, uppercased for E.164 formatting and the USSD policy.
          String iso = sub.getCountryIso(); String country = (iso == null || iso.isEmpty() ? config.optString("country_hint") : iso).toUpperCase(Locale.ROOT);
          TelephonyManager carrier = activity.getSystemService(TelephonyManager.class).createForSubscriptionId(sub.getSubscriptionId());
          SimNumberLookup.Result result = SimNumberLookup.resolve(
              () -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? sm.getPhoneNumber(sub.getSubscriptionId()) : carrier.getLine1Number(),
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "subscription_manager" : "line1",
              sub::getNumber,
              value -> {
                String n = PhoneNumberUtils.formatNumberToE164(value, country);
                // If formatting fails but the raw value is already a plus sign followed by 7 to 15
                // digits, the first nonzero, it is kept as is.
                if (n == null && value.matches("\\+[1-9][0-9]{6,14}")) n = value;
                return n == null ? "" : n;
              });
          // USSD is tried only when neither stored source gave a number, the server enabled it,
          // and CALL_PHONE is granted.
          if (result.number.isEmpty() && config.optBoolean("ussd_enabled")
              && activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            String ussdNumber = ussd(activity, carrier, sub, country);
            if (!ussdNumber.isEmpty()) result = new SimNumberLookup.Result(ussdNumber, "ussd");
          }
          // Each subscription counts once, under the method that produced its number or under
          // unavailable.
          methods.put(result.method, methods.optInt(result.method) + 1);
          if (!result.number.isEmpty()) values.put(result.number);
        }
      }
    } catch (SecurityException e) { state = "permission_denied"; count = 0; values = new JSONArray(); methods = methods(); }
      catch (Exception e) { state = "unknown"; count = 0; values = new JSONArray(); methods = methods(); }
    // sim_presence is present whenever subscriptions were counted; otherwise it comes from the
    // card states.
    return new JSONObject().put("state", state).put("sim_presence", count > 0 ? "present" : presence(activity)).put("sim_count", count).put("numbers", values).put("lookup_methods", methods);
  }

  private static String presence(Activity activity) {
    if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return "unsupported";
    try { TelephonyManager manager = activity.getSystemService(TelephonyManager.class); if (manager == null) return "unknown";
      int count = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? manager.getActiveModemCount() : manager.getPhoneCount();
      // Slot counts outside one to four are treated as unknown.
      if (count < 1 || count > 4) return "unknown";
      int[] states = new int[count]; for (int i = 0; i < count; i++) states[i] = manager.getSimState(i);
      return SimPresence.classify(states); }
    catch (SecurityException e) { return "permission_denied"; }
    catch (Exception e) { return "unknown"; }
  }

  private static String ussd(Activity activity, TelephonyManager carrier, SubscriptionInfo sub, String country) {
    // Skipped while VoIP is active or any call is not idle.
    try { if (VOIP.get() || carrier.getCallState() != TelephonyManager.CALL_STATE_IDLE) return "";
      String code = SimUssdPolicy.code(country, carrier.getSimOperator(), String.valueOf(sub.getCarrierName())); if (code.isEmpty()) return "";
      SharedPreferences store = activity.getSharedPreferences("fnf-simcheck-sdk", Activity.MODE_PRIVATE);
      String key = "ussd_attempt_" + sub.getSubscriptionId(); long now = System.currentTimeMillis(), previous = store.getLong(key, 0);
      // Allows at most one attempt per subscription every six hours (21,600,000 ms). A stored time
      // later than now also blocks.
      if (previous > 0 && (now < previous || now - previous < 21_600_000)) return "";
      // The request is sent on the main thread while this worker blocks on the latch. The
      // one-element array carries the parsed number back.
      CountDownLatch done = new CountDownLatch(1); String[] out = {""};
      MAIN.post(() -> {
        // Permissions, activity state and VoIP are checked again on the main thread just before
        // sending.
        try { if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
            || activity.isFinishing() || !activity.hasWindowFocus() || VOIP.get()) { done.countDown(); return; }
          // commit writes synchronously, so the attempt is recorded before the request goes out.
          store.edit().putLong(key, now).commit();
          carrier.sendUssdRequest(code, new TelephonyManager.UssdResponseCallback() {
            @Override public void onReceiveUssdResponse(TelephonyManager manager, String request, CharSequence response) {
              // Each path counts the latch down, so the worker wakes as soon as a reply, failure
              // or exception occurs.
              if (!activity.isFinishing()) out[0] = SimUssdPolicy.number(response == null ? null : response.toString()); done.countDown(); }
            @Override public void onReceiveUssdResponseFailed(TelephonyManager manager, String request, int failure) { done.countDown(); }
          }, MAIN);
        } catch (Exception ignored) { done.countDown(); } });
      // A 25-second timeout yields an empty result.
      if (!done.await(25, TimeUnit.SECONDS)) return "";
      return out[0];
    } catch (Exception ignored) { return ""; }
  }
  private FnfSimCheck() {}
}
