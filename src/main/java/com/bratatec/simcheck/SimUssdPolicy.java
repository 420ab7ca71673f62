/*
 * Chooses a USSD code only for country IN, with operator codes starting 404 or 405, based on
 * carrier-name keywords. It also extracts a single Indian mobile number from the USSD reply text.
 */
package com.bratatec.simcheck;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SimUssdPolicy {
  static String code(String country, String operator, String carrier) {
    if (!"IN".equalsIgnoreCase(country) || operator == null || !(operator.startsWith("404") || operator.startsWith("405"))) return "";
    // Carrier names are lowercased and stripped to letters and digits, so spacing and punctuation
    // do not affect matching.
    String value = carrier == null ? "" : carrier.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    if (value.contains("airtel")) return "*282#";
    if (value.contains("bsnl") || value.equals("cellone")) return "*222#";
    if (value.equals("vi") || value.equals("viindia") || value.contains("vodafone") || value.contains("idea")) return "*199#";
    return "";
  }

  static String number(String message) {
    if (message == null || message.length() > 4_000) return "";
    // If the reply mentions msisdn, only that label is searched; otherwise the English and Hindi
    // number phrases are.
    String labels = Pattern.compile("(?iu)\\bmsisdn\\b").matcher(message).find()
        ? "msisdn"
        : "your\\s+(?:mobile\\s+)?number|(?:mobile|phone)\\s+(?:number|no\\.?)|आपका\\s+(?:मोबाइल\\s+)?नंबर|मोबाइल\\s+नंबर";
    Matcher labeled = Pattern.compile("(?iu)(?:" + labels + ")\\s*(?:is|है)?\\s*[:=.-]?\\s*").matcher(message);
    String result = "";
    while (labeled.find()) {
      String value = message.substring(labeled.end(), Math.min(message.length(), labeled.end() + 120));
      // The text after a label is capped at 120 characters and cut at line breaks, semicolons,
      // pipes or words such as balance or plan.
      value = value.split("(?iu)[\\r\\n;|]|\\b(?:balance|plan|validity|options?)\\b", 2)[0];
      Matcher indian = Pattern.compile("^(?:\\+?91[ -]?)?([6-9][0-9]{9})(?![0-9])").matcher(value);
      // Each label must be followed directly by a ten-digit number starting 6 to 9, optionally
      // prefixed by 91 or +91. Any label without one makes the whole reply empty.
      if (!indian.find()) return "";
      String candidate = "+91" + indian.group(1);
      // A second number later in the same segment makes the result ambiguous, so empty is
      // returned.
      if (Pattern.compile("(?<![0-9])(?:\\+?91[ -]?)?[6-9][0-9]{9}(?![0-9])")
          .matcher(value.substring(indian.end())).find()) return "";
      // Repeated labels must agree. Two labels both giving 9876543210 yield +919876543210, but
      // differing numbers yield empty.
      if (!result.isEmpty() && !result.equals(candidate)) return "";
      result = candidate;
    }
    return result;
  }

  private SimUssdPolicy() {}
}
