/*
 * Checks SimUssdPolicy: code picks a USSD code from country ISO, operator code and carrier name,
 * and number pulls a single +91 number out of a carrier reply.
 */
package com.bratatec.simcheck;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimUssdPolicyTest {
  @Test public void codeIsPickedByCarrierNameOnIndianOperators() {
    // Country ISO and carrier name match regardless of case.
    assertEquals("*282#", SimUssdPolicy.code("in", "40410", "Bharti AIRTEL"));
    assertEquals("*222#", SimUssdPolicy.code("IN", "40501", "BSNL Mobile"));
    assertEquals("*222#", SimUssdPolicy.code("IN", "40401", "Cell-One"));
    assertEquals("*199#", SimUssdPolicy.code("IN", "40420", "Vi India"));
    assertEquals("*199#", SimUssdPolicy.code("IN", "40420", "Vodafone IN"));
    assertEquals("*199#", SimUssdPolicy.code("IN", "40420", "IDEA Cellular"));
    // A different country, a different operator code or an unlisted carrier each gives an empty
    // code.
    assertEquals("", SimUssdPolicy.code("US", "40410", "Airtel"));
    assertEquals("", SimUssdPolicy.code("IN", "31026", "Airtel"));
    assertEquals("", SimUssdPolicy.code("IN", "40410", "Jio"));
  }

  @Test public void numberIsReadOnlyWhenTheReplyNamesOneNumber() {
    assertEquals("+919876543210", SimUssdPolicy.number("Your mobile number is 9876543210. Balance Rs 10"));
    assertEquals("+919876543210", SimUssdPolicy.number("आपका मोबाइल नंबर है: 9876543210"));
    // Two numbers appear, yet the one after MSISDN= is expected.
    assertEquals("+919876543210", SimUssdPolicy.number("Mobile no. 9123456789, MSISDN=+91 9876543210"));
    // Two different numbers, or a second mention saying the number is not known, make the reply
    // ambiguous and give an empty result.
    assertEquals("", SimUssdPolicy.number("Your number is 9876543210 or 9123456789"));
    assertEquals("", SimUssdPolicy.number("Your number is 9876543210; your number is 9123456789"));
    assertEquals("", SimUssdPolicy.number("Your number is 9876543210; your number is not known"));
    // Padding the reply with 4,000 spaces also gives an empty result.
    assertEquals("", SimUssdPolicy.number("Your number is 9876543210" + " ".repeat(4_000)));
  }
}
