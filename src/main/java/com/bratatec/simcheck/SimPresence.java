/*
 * Reduces per-slot SIM states to one word. It returns present if any slot is in a listed state,
 * absent only when every slot reports ABSENT, and unknown otherwise.
 */
package com.bratatec.simcheck;

import android.telephony.TelephonyManager;

public final class SimPresence {
  public static String classify(int[] states) {
    if (states == null || states.length == 0) return "unknown";
    boolean absent = true;
    for (int state : states) {
      // 10 and 11 are the platform's hidden "loaded" and "present" SIM states.
      if (state == TelephonyManager.SIM_STATE_PIN_REQUIRED
          || state == TelephonyManager.SIM_STATE_PUK_REQUIRED
          || state == TelephonyManager.SIM_STATE_NETWORK_LOCKED
          || state == TelephonyManager.SIM_STATE_READY
          || state == TelephonyManager.SIM_STATE_PERM_DISABLED
          || state == 10
          || state == TelephonyManager.SIM_STATE_CARD_IO_ERROR
          || state == TelephonyManager.SIM_STATE_CARD_RESTRICTED
          || state == 11) return "present";
      // For example, states {ABSENT, UNKNOWN} give unknown, while {ABSENT, READY} return present
      // at the second slot.
      if (state != TelephonyManager.SIM_STATE_ABSENT) absent = false;
    }
    return absent ? "absent" : "unknown";
  }

  private SimPresence() {}
}
