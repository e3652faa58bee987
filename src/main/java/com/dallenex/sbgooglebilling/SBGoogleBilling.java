/*
 * Bridges Unity to the Google Play Billing library for one-time in-app products, reporting each
 * outcome to a Unity object through UnitySendMessage. SetupBillingPlugin must run first: it
 * creates the shared instance, builds a BillingClient with that instance as purchase listener, and
 * connects. GetIAPList loads product details into skuDetailsList, which PurchaseIAP searches
 * before launching the purchase flow. The store's answer returns in onPurchasesUpdated, which
 * passes each purchase to handlePurchase. RestorePurchases sends owned purchases through the same
 * handlePurchase, and settingUp decides which completion message Unity receives.
 */
package com.dallenex.sbgooglebilling;

import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SBGoogleBilling extends Application implements PurchasesUpdatedListener {

    /**
     * Set by SetupBillingPlugin, not by Android creating the Application. Every static entry point
     * reads its state through this field, so setup must run before any of them.
     */
    public static SBGoogleBilling instance;

    /**
     * Names of the Unity methods that receive each result. They must match methods on the object
     * named by gameObjectName.
     */
    private static String UNITY_FUNCTION_RESTORECOMPLETE = "IAPRestoreComplete";
    private static String UNITY_FUNCTION_INITRESTORECOMPLETE = "IAPInitRestoreComplete";
    private static String UNITY_FUNCTION_CONNECTRESPONSE = "InitComplete";
    private static String UNITY_FUNCTION_PURCHASESUCCESS = "IAPPurchaseSuccess";
    private static String UNITY_FUNCTION_PURCHASECANCEL = "IAPPurchaseCancelled";
    private static String UNITY_FUNCTION_PURCHASEFAILED = "IAPPurchaseFailed";
    private static String UNITY_FUNCTION_PURCHASEOWNED = "IAPPurchaseOwned";
    private static String UNITY_FUNCTION_PURCHASEPENDING = "IAPPurchasePending";
    private static String UNITY_FUNCTION_LISTSUCCESS = "IAPListSuccess";
    private static String UNITY_FUNCTION_LISTFAILED = "IAPListFailed";
    private static String UNITY_FUNCTION_LOCALE = "IAPLocale";
    private static String UNITY_FUNCTION_LANGUAGE = "IAPLanguage";

    private static String UNITY_CODE_SUCCESS = "success";
    private static String UNITY_CODE_FAIL = "fail";
    private static String UNITY_CODE_CANCEL = "cancel";
    private static String UNITY_CODE_FALSE = "FALSE";
    private static String UNITY_CODE_TRUE = "TRUE";

    //Purchase list delimiters
    private static String DELIM_MAIN = "\\[";
    private static String DELIM_SUB = "\\]";

    List<SkuDetails> skuDetailsList;
    BillingClient billingClient;

    String gameObjectName;


    /**
     * True from SetupBillingPlugin until the first restore query succeeds. While true,
     * onQueryPurchasesFinished reports through the connect and init-restore callbacks instead of
     * the restore ones.
     */
    Boolean settingUp;

    /**
     * Product last chosen by PurchaseIAP. onPurchasesUpdated uses its SKU to name the product in
     * cancel, owned and failure messages.
     */
    SkuDetails currentPurchase;

    public static void SetupBillingPlugin(String callbackObject){
        instance = new SBGoogleBilling();

        instance.settingUp = true;

        instance.gameObjectName = callbackObject;

        // enablePendingPurchases lets the library deliver PENDING purchases, which handlePurchase
        // reports on their own.
        instance.billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .setListener(instance)
                .enablePendingPurchases()
                .build();

        // The result arrives asynchronously. Both a failed setup and a later disconnect send
        // InitComplete with "fail".
        instance.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_CONNECTRESPONSE, UNITY_CODE_SUCCESS);
                } else{
                    UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_CONNECTRESPONSE, UNITY_CODE_FAIL);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_CONNECTRESPONSE, UNITY_CODE_FAIL);
            }
        });
    }

    /**
     * Returns false until setup has built the client, then whether it is currently connected.
     * IsBillingConnected below gives the same answer.
     */
    public static boolean CheckBillingConnection(){
        if(instance.billingClient == null)
            return false;

        return instance.billingClient.isReady();
    }

    public static boolean IsBillingConnected(){
        if(instance.billingClient == null)
            return false;

        return instance.billingClient.isReady();
    }

    public static void GetLocale(){

        String countryString = Locale.getDefault().getCountry();

        UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_LOCALE, countryString);
    }

    public static void GetLanguage(){
        // Builds a language_region tag. en with US gives "en_US", zh with TW gives "zh_Hant", and
        // zh with an unlisted or empty region gives "zh_Hans".
        String countryString = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();

        if(language.equals("zh")){

            //Chinese maps to simplified (Hans) unless the region points to traditional (Hant)
            if(countryString.contains("Hans")){
                countryString = "Hans";
            }else if(countryString.contains("Hant")){
                countryString = "Hant";
            }else if(countryString.equals("rCN")
                || countryString.equals("CN")
                || countryString.equals("SG"))
            {
                countryString = "Hans";
            }else if(countryString.equals("rTW")
                    || countryString.equals("TW")
                    || countryString.equals("HK")
                    || countryString.equals("MO"))
            {
                countryString = "Hant";
            }else{
                countryString = "Hans";
            }
        }

        UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_LANGUAGE, language + "_" + countryString);
    }

    public static void GetIAPList(String listString){

        // DELIM_MAIN is a regex escaping '[', so split cuts on a literal bracket: "gems[coins"
        // becomes the ids gems and coins.
        List<String> items = Arrays.asList(listString.split(DELIM_MAIN));

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(items).setType(BillingClient.SkuType.INAPP);

        instance.billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        // Each product becomes its SKU, title, localized price and price in micros
                        // (millionths of the currency unit, so 0.99 is 990000), joined by
                        // DELIM_SUB. DELIM_MAIN goes between products but not after the last one.
                        String message = "";

                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            if(instance.skuDetailsList == null)
                                instance.skuDetailsList = new ArrayList<>();

                            // The cache is emptied and refilled from this response, so PurchaseIAP
                            // only finds products from the latest successful query. A failed query
                            // leaves the earlier cache untouched.
                            instance.skuDetailsList.clear();

                            for(int i = 0; i < skuDetailsList.size(); i++){
                                message += skuDetailsList.get(i).getSku() + DELIM_SUB
                                        + skuDetailsList.get(i).getTitle() + DELIM_SUB
                                        + skuDetailsList.get(i).getPrice() + DELIM_SUB
                                        + skuDetailsList.get(i).getPriceAmountMicros();

                                if(i < skuDetailsList.size() - 1)
                                    message += DELIM_MAIN;


                                instance.skuDetailsList.add(skuDetailsList.get(i));
                            }

                            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_LISTSUCCESS, message);
                        }else{
                            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_LISTFAILED, "");

                        }
                    }
                });
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        SendLogMessage("HANDLE UPDATE" + billingResult.getResponseCode());
        // OK with a list carries new purchases. The other branches name the product from
        // currentPurchase, so they depend on PurchaseIAP having set it.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_PURCHASECANCEL, instance.currentPurchase.getSku());
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_PURCHASEOWNED, instance.currentPurchase.getSku());
        } else {
            // Handle any other error codes.
            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_PURCHASEFAILED, instance.currentPurchase.getSku());

            SendLogMessage("PURCHASE FAIL");
        }
    }

    /**
     * Only the PURCHASED and PENDING states send a message; any other state is dropped silently.
     */
    void handlePurchase(Purchase purchase) {
        SendLogMessage("HANDLE PURCHASE" + purchase.getPurchaseState() + " " + purchase.getSku());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            SendLogMessage("PURCHASE PURCHASED");
            // An unacknowledged purchase is acknowledged first, and Unity hears success only when
            // the acknowledgement returns OK. A purchase that is already acknowledged, as when
            // restoring an earlier buy, is reported as owned.
            if(!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                instance.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_PURCHASESUCCESS, purchase.getSku());
                        else
                            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_PURCHASEFAILED, purchase.getSku());
                    }
                });
            } else{
                UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_PURCHASEOWNED, purchase.getSku());
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_PURCHASEPENDING, purchase.getSku());
        }
    }

    public static void RestorePurchases(){

        instance.queryPurchases();
    }

    //Query purchase history
    public void queryPurchases(){

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
            }
        });


        // run() is called directly, so the query runs on the caller's thread. queryPurchases
        // returns the owned in-app purchases synchronously.
        Runnable queryRunnable = new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                onQueryPurchasesFinished(result);
            }
        };

        queryRunnable.run();
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {


            // A failure while still setting up is reported as a failed connection; otherwise it is
            // a failed restore.
            if(instance.settingUp) {
                UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_CONNECTRESPONSE, UNITY_CODE_FAIL);

            }else{
                UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_RESTORECOMPLETE, UNITY_CODE_FAIL);

            }
            return;
        }

        //Send back purchase state on all list items, even if empty
        List<Purchase> purchases = result.getPurchasesList();
        // Already acknowledged items reach Unity as owned before the completion message below.
        // Acknowledgement results may arrive after it, and an empty list sends only the
        // completion.
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }

        if(instance.settingUp) {
            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_INITRESTORECOMPLETE, UNITY_CODE_SUCCESS);
            // Only the first successful query counts as the initial restore; a failed one leaves
            // the flag set.
            instance.settingUp = false;
        }else{
            UnityPlayer.UnitySendMessage(instance.gameObjectName, UNITY_FUNCTION_RESTORECOMPLETE, UNITY_CODE_SUCCESS);

        }
    }


    public static void PurchaseIAP(String iapId)
    {
        SendLogMessage("MAKING PURCHASE " + iapId);
        // Details come from the cache that GetIAPList fills, so an id that was never listed yields
        // null here.
        instance.currentPurchase = getSkuDetailsFromId(iapId);
        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(instance.currentPurchase)
                .build();


        instance.billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
    }

    /**
     * Linear search by exact SKU match over the cached details, logging each comparison and
     * returning the first match or null.
     */
    public static SkuDetails getSkuDetailsFromId(String idString){

        SendLogMessage("LIST SIZE " + instance.skuDetailsList.size());

        for(int c = 0; c < instance.skuDetailsList.size(); c++){
            SendLogMessage("LIST VAL " + instance.skuDetailsList.get(c).getSku() + " " + idString);

            if(instance.skuDetailsList.get(c).getSku().equals(idString)){
                SendLogMessage("LIST FOUND");
                return instance.skuDetailsList.get(c);
            }
        }

        return null;
    }

    public static void SendLogMessage(String msg){
        // Every plugin log uses the tag SBGoogleBilling at debug level.
        Log.d("SBGoogleBilling", msg);
    }

}
