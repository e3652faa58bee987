/*
 * Drives SBGoogleBilling against the stub BillingClient and checks the messages it sends to Unity.
 * setUp fills the stub store's static catalogue with two products and empties the owned purchases.
 * It then connects the plug-in under the game object "Shop" and clears the setup messages.
 * assertSent compares the whole list in order and then clears it, so a single test can check
 * several batches in turn.
 */
package com.dallenex.sbgooglebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SBGoogleBillingTest {

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Catalogue and owned purchases are static, so entries from an earlier test would remain
        // without these clears.
        BillingClient.catalogue.clear();
        BillingClient.owned.clear();
        // Prices are given in micros: 990000 is 0.99.
        BillingClient.catalogue.add(new SkuDetails("gems_100", "100 Gems", "EUR 0.99", 990000));
        BillingClient.catalogue.add(new SkuDetails("gems_500", "500 Gems", "EUR 3.99", 3990000));
        // The stub connects synchronously, so the plug-in is already connected when setUp returns.
        SBGoogleBilling.SetupBillingPlugin("Shop");
        UnityPlayer.messages.clear();
    }

    private static void assertSent(String... messages) {
        assertEquals(Arrays.asList(messages), UnityPlayer.messages);
        UnityPlayer.messages.clear();
    }

    @Test
    public void setupConnects() {
        // Setting up again under another name sends the init message to the new game object.
        SBGoogleBilling.SetupBillingPlugin("Store");

        assertSent("Store.InitComplete(success)");
        assertTrue(SBGoogleBilling.IsBillingConnected());
        assertTrue(SBGoogleBilling.CheckBillingConnection());
    }

    @Test
    public void localeAndLanguageFollowTheDevice() {
        // For de-AT, IAPLocale gets only the country, AT, and IAPLanguage gets language_country,
        // de_AT.
        Locale.setDefault(new Locale("de", "AT"));
        SBGoogleBilling.GetLocale();
        SBGoogleBilling.GetLanguage();
        assertSent("Shop.IAPLocale(AT)", "Shop.IAPLanguage(de_AT)");

        // For Chinese, TW maps to zh_Hant, while CN and any other region tried here, such as DE,
        // map to zh_Hans.
        for (String region : new String[] {"TW", "CN", "DE"}) {
            Locale.setDefault(new Locale("zh", region));
            SBGoogleBilling.GetLanguage();
        }
        assertSent("Shop.IAPLanguage(zh_Hant)", "Shop.IAPLanguage(zh_Hans)", "Shop.IAPLanguage(zh_Hans)");
    }

    @Test
    public void listHoldsTheStoresProductsAmongThoseAsked() {
        // Requested ids are joined by '['. In the reply, products are separated by a backslash and
        // '[', and fields (id, title, price, micros) by a backslash and ']'.
        SBGoogleBilling.GetIAPList("gems_100[gems_500");
        // An id the store does not list, here "nope", is left out of the reply.
        SBGoogleBilling.GetIAPList("nope[gems_500");

        assertSent("Shop.IAPListSuccess(gems_100\\]100 Gems\\]EUR 0.99\\]990000\\[gems_500\\]500 Gems\\]EUR 3.99\\]3990000)",
                "Shop.IAPListSuccess(gems_500\\]500 Gems\\]EUR 3.99\\]3990000)");
    }

    @Test
    public void purchaseUnpaidIsCancelledAndOwnedIsOwned() {
        SBGoogleBilling.GetIAPList("gems_100[gems_500");
        UnityPlayer.messages.clear();
        BillingClient.owned.add(new Purchase("gems_100", "token100", Purchase.PurchaseState.PURCHASED));

        // The stub answers USER_CANCELED for gems_500, which is not owned, giving Cancelled. For
        // gems_100 it finds an owned purchase and answers ITEM_ALREADY_OWNED, giving Owned.
        SBGoogleBilling.PurchaseIAP("gems_500");
        SBGoogleBilling.PurchaseIAP("gems_100");

        assertSent("Shop.IAPPurchaseCancelled(gems_500)", "Shop.IAPPurchaseOwned(gems_100)");
        assertTrue(ShadowLog.getLogsForTag("SBGoogleBilling").stream().anyMatch(log -> log.msg.equals("MAKING PURCHASE gems_500")));
    }

    @Test
    public void reportedPurchasesAreAcknowledgedOrPendingOrFailed() {
        Purchase paid = new Purchase("gems_500", "token500", Purchase.PurchaseState.PURCHASED);
        BillingClient.owned.add(paid);

        // Called directly because the stub store never reports a paid purchase. The paid
        // purchase's token is in owned, so the stub acknowledges it and Success follows. The
        // PENDING one gives Pending. The "unknown" token matches no owned purchase, so the stub
        // answers ITEM_NOT_OWNED and Failed follows.
        SBGoogleBilling.instance.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Arrays.asList(paid,
                new Purchase("gems_100", "pending", Purchase.PurchaseState.PENDING),
                new Purchase("gems_100", "unknown", Purchase.PurchaseState.PURCHASED)));

        assertSent("Shop.IAPPurchaseSuccess(gems_500)", "Shop.IAPPurchasePending(gems_100)", "Shop.IAPPurchaseFailed(gems_100)");
        assertTrue(paid.isAcknowledged());
    }

    @Test
    public void restoreHandlesOwnedPurchasesThenCompletes() {
        Purchase owned = new Purchase("gems_100", "token100", Purchase.PurchaseState.PURCHASED);
        BillingClient.owned.add(owned);

        // The first restore acknowledges the owned purchase and sends Success, then
        // IAPInitRestoreComplete. The second finds it already acknowledged and sends Owned, then
        // IAPRestoreComplete.
        SBGoogleBilling.RestorePurchases();
        SBGoogleBilling.RestorePurchases();

        assertSent("Shop.IAPPurchaseSuccess(gems_100)", "Shop.IAPInitRestoreComplete(success)",
                "Shop.IAPPurchaseOwned(gems_100)", "Shop.IAPRestoreComplete(success)");
        assertTrue(owned.isAcknowledged());
    }
}
