/*
 * Picks a SIM number from a primary source, then from a fallback, and records which source
 * succeeded. A thrown RuntimeException, a blank value or a null from normalizing all count as no
 * number.
 */
package com.bratatec.simcheck;

import java.util.function.Function;
import java.util.function.Supplier;

final class SimNumberLookup {
  static final class Result {
    final String number, method;
    Result(String number, String method) { this.number = number; this.method = method; }
  }

  static Result resolve(Supplier<String> primary, String primaryMethod,
      Supplier<String> fallback, Function<String, String> normalize) {
    String number = read(primary, normalize);
    if (!number.isEmpty()) return new Result(number, primaryMethod);
    number = read(fallback, normalize);
    // A fallback hit is always labelled subscription_info, whatever primaryMethod is. When both
    // sources fail, the result is an empty number with method unavailable.
    return number.isEmpty() ? new Result("", "unavailable") : new Result(number, "subscription_info");
  }

  private static String read(Supplier<String> source, Function<String, String> normalize) {
    try {
      String value = source.get();
      if (value == null || value.trim().isEmpty()) return "";
      String normalized = normalize.apply(value);
      return normalized == null ? "" : normalized;
    } catch (RuntimeException ignored) {
      return "";
    }
  }

  private SimNumberLookup() {}
}
