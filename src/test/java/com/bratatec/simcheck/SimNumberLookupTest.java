/*
 * Checks SimNumberLookup.resolve, which tries a primary source labelled line1, then a fallback
 * labelled subscription_info, and keeps the first value the normalizer accepts.
 */
package com.bratatec.simcheck;

import static org.junit.Assert.assertEquals;

import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;

public class SimNumberLookupTest {
  private static void assertResult(String number, String method, Supplier<String> primary, Supplier<String> fallback) {
    // Accepts only values starting with +; null marks a rejected value.
    Function<String, String> normalize = value -> value.startsWith("+") ? value : null;
    SimNumberLookup.Result result = SimNumberLookup.resolve(primary, "line1", fallback, normalize);
    assertEquals(number, result.number);
    assertEquals(method, result.method);
  }

  @Test public void resolvePrefersThePrimaryThenTheFallback() {
    assertResult("+911", "line1", () -> "+911", () -> "+912");
    // A throwing, blank or rejected primary each falls through to the fallback.
    assertResult("+912", "subscription_info", () -> { throw new SecurityException(); }, () -> "+912");
    assertResult("+912", "subscription_info", () -> " ", () -> "+912");
    assertResult("+912", "subscription_info", () -> "911", () -> "+912");
    // Primary null and fallback rejected: empty number, method unavailable.
    assertResult("", "unavailable", () -> null, () -> "911");
  }
}
