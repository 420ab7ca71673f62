/*
 * Checks SimPresence.classify, which folds per-slot SIM states into present, absent or unknown.
 */
package com.bratatec.simcheck;

import static android.telephony.TelephonyManager.SIM_STATE_ABSENT;
import static android.telephony.TelephonyManager.SIM_STATE_READY;
import static android.telephony.TelephonyManager.SIM_STATE_UNKNOWN;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimPresenceTest {
  @Test public void classifyReducesTheSlotStates() {
    assertEquals("present", SimPresence.classify(new int[] {SIM_STATE_ABSENT, SIM_STATE_READY}));
    // Raw state codes 10 and 11 also count as present.
    assertEquals("present", SimPresence.classify(new int[] {10}));
    assertEquals("present", SimPresence.classify(new int[] {11}));
    assertEquals("absent", SimPresence.classify(new int[] {SIM_STATE_ABSENT, SIM_STATE_ABSENT}));
    // Absent needs every slot absent; one unknown slot makes the whole result unknown.
    assertEquals("unknown", SimPresence.classify(new int[] {SIM_STATE_ABSENT, SIM_STATE_UNKNOWN}));
    // Null or empty input gives unknown.
    assertEquals("unknown", SimPresence.classify(null));
    assertEquals("unknown", SimPresence.classify(new int[0]));
  }
}
