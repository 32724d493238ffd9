/*
 * Runs the store-billing helpers under Robolectric, which supplies the application that
 * bundledWebChannel reads. It checks the build's channel, the order in which refusal reports its
 * first failing rule, how skus filters a call's list, and the exact JSON text handed back to the
 * web side.
 */
package com.norlalor.family.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreBillingSupportTest {

  @Test
  public void thisDirectBuildDeclaresItsChannelAndContributesNoPlugin() {
    assertEquals("direct", StoreBillingSupport.bundledWebChannel(RuntimeEnvironment.getApplication()));
    assertTrue(StoreFlavor.plugins().isEmpty());
  }

  @Test
  public void refusalGivesTheFirstFailingRule() {
    // Both "direct" and null as the first argument stop at the first rule, whatever the other
    // arguments hold.
    assertEquals("not a store build", StoreBillingSupport.refusal("direct", null, null, null));
    assertEquals("not a store build", StoreBillingSupport.refusal(null, "bazaar", "bazaar", "key"));
    // A null third argument is reported even though the second is also wrong, so the web-bundle
    // check runs ahead of the cap sync one.
    assertEquals("the web bundle names no channel", StoreBillingSupport.refusal("bazaar", "x", null, null));
    // Bazaar against bazaar is a mismatch, so the expected comparison is case-sensitive.
    assertEquals("channel mismatch (web bundle)", StoreBillingSupport.refusal("bazaar", "x", "Bazaar", null));
    // A third argument padded with spaces passes the web-bundle check, and a null second argument
    // counts as a cap sync mismatch rather than a missing name.
    assertEquals("channel mismatch (cap sync)", StoreBillingSupport.refusal("bazaar", null, " bazaar ", null));
    // The padded second argument passes here, but a key of only spaces counts as no key.
    assertEquals("no store key in this build", StoreBillingSupport.refusal("bazaar", " bazaar", "bazaar", " "));
    assertNull(StoreBillingSupport.refusal("bazaar", "bazaar", "bazaar", "key"));
  }

  @Test
  public void skusKeepEachNonEmptyStringOnceInOrder() throws Exception {
    // The empty string, the repeated a and the number 3 are all dropped, which leaves a and b in
    // first-seen order.
    assertEquals(List.of("a", "b"), StoreBillingSupport.skus(
        new PluginCall(new JSObject("{\"skus\":[\"a\",\"\",\"a\",3,\"b\"]}"), call -> {})));
    // A call with no skus key gives an empty list, not null.
    assertEquals(List.of(), StoreBillingSupport.skus(new PluginCall(new JSObject(), call -> {})));
  }

  @Test
  public void resultsGiveTheWebSideStrings() {
    // The null fields come back as empty strings, and the expected text relies on Android's
    // JSONObject keeping keys in insertion order.
    assertEquals("{\"sku\":\"gold\",\"price\":\"\",\"title\":\"\",\"description\":\"\"}",
        StoreBillingSupport.skuItem("gold", null, null, null).toString());
    assertEquals("{\"sku\":\"gold\",\"purchaseToken\":\"t\",\"payload\":\"\",\"status\":\"purchased\"}",
        StoreBillingSupport.purchased("gold", "t", null).toString());
    assertEquals("{\"status\":\"cancelled\"}", StoreBillingSupport.cancelled().toString());
    assertEquals("{\"items\":[]}", StoreBillingSupport.items(new JSArray()).toString());
  }
}
