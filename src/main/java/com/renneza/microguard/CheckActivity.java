/*
 * Works out which paid product the user owns, records it, and gives subclass screens some cached
 * state. checkProfessional calls its listener at once when the app counts as fake or a license is
 * already active. Otherwise it connects a billing client, and checkSubs queries one-time products
 * and then subscriptions, acknowledges new purchases, and stores a Subscription tier, a product
 * list, an app name and the DeepDetective pro flag. Each path calls the listener with a null view,
 * so it acts as a completion signal; callers read the outcome afterwards through getSubscription.
 * onCreate schedules CheckActivityWorker and copies the flags into fields.
 */
package com.renneza.microguard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.renneza.deepdetective.DeepDetective;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.service.worker.CheckActivityWorker;
import com.renneza.module.myps.MYPS;
import com.renneza.module.myps.model.basic.GPlayPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CheckActivity extends BaseActivity {

    /**
     * Read by hasPro, hasSubscription and isLifeTime, where any nonzero value counts as true.
     */
    public static int __hasPro = 0;
    public static int __hasSubscription = 0;
    public static int __isLifeTime = 0;
    public static String mgFree = "com.renneza.microguardfree";
    public static String mgPro = "com.renneza.microguardprofessional";
    /**
     * Product ids checked by checkSubs; the three upgrade ids all count as a lifetime purchase.
     */
    public static String ITEM_SKU_MONTH_PRO = "com.renneza.microguardfree.sub.month";
    public static String ITEM_SKU_12MONTH_PRO = "com.renneza.microguardfree.sub.year";
    public static String ITEM_SKU_LIFETIME_PRO = "com.renneza.microguardfree.sub.lifetime";
    public static String ITEM_SKU_UPGRADE = "com.renneza.microguardfree.app.free2pro";
    public static String ITEM_SKU_UPGRADE_PACK_1 = "com.renneza.microguardfree.app.pack1";
    public static String ITEM_SKU_UPGRADE_PACK_2 = "com.renneza.microguardfree.app.pack2";
    /**
     * One shared no-op listener passed to every acknowledgePurchase call.
     */
    private static final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
    };
    protected boolean isCG = false;
    protected boolean isMG = false;
    protected boolean hasPro = false;
    protected boolean hasLicense = false;
    protected boolean hasSubscription;
    protected boolean isDarkMode = false;

    /**
     * Defaults checkLicense to true; the next overload then also defaults checkFakeApp to true.
     */
    public static void checkProfessional(Context context, @Nullable View.OnClickListener onClickListener) {
        checkProfessional(context, true, onClickListener);
    }

    public static void checkProfessional(Context context, boolean checkLicense, @Nullable View.OnClickListener onClickListener) {
        checkProfessional(context, true, checkLicense, onClickListener);
    }

    public static void checkProfessional(Context context, boolean checkFakeApp, boolean checkLicense,
                                         @Nullable View.OnClickListener onClickListener) {
        // A fake app or an active license skips billing entirely and leaves the stored tier
        // unchanged.
        if (checkFakeApp && Settings.isFakeApp(context)) {
            if (onClickListener != null) onClickListener.onClick(null);
        } else {
            if (checkLicense && MYPS.isLicenseActive(context)) {
                if (onClickListener != null) onClickListener.onClick(null);
            } else {
                try {
                    // A new client is built for each check and ended once the check reports back.
                    // Purchase updates go to an empty listener because this client only queries.
                    BillingClient mBillingClient = BillingClient.newBuilder(context)
                            .enableAutoServiceReconnection()
                            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build())
                            .setListener((billingResult, list) -> {
                            })
                            .build();
                    // startConnection is asynchronous, so this method returns before any result is
                    // known.
                    mBillingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                try {
                                    // The connection is ended only after checkSubs finishes,
                                    // because both of its queries use it.
                                    checkSubs(context, mBillingClient, view -> {
                                        if (onClickListener != null)
                                            onClickListener.onClick(null);
                                        mBillingClient.endConnection();
                                    });
                                } catch (Throwable e) {
                                    if (onClickListener != null) onClickListener.onClick(null);
                                    mBillingClient.endConnection();
                                }
                            } else {
                                if (onClickListener != null) onClickListener.onClick(null);
                                mBillingClient.endConnection();
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            if (onClickListener != null) onClickListener.onClick(null);
                            mBillingClient.endConnection();
                        }
                    });
                } catch (Throwable e) {
                    if (onClickListener != null) onClickListener.onClick(null);
                }
            }
        }
    }

    /**
     * Runs two queries in sequence, one-time products first and subscriptions second, gathering
     * every purchased product from both into subs keyed by product id; a later entry with the same
     * id replaces the earlier one.
     */
    private static void checkSubs(final Context context, final BillingClient mBillingClient, final View.OnClickListener onFinish) {
        final TinyDB tinyDB = new TinyDB(context);
        final Map<String, GPlayPurchase> subs = new HashMap<>();
        // Handler shared by both query results: pending purchases are skipped, and each purchased
        // one is collected and, if not yet acknowledged, acknowledged.
        PurchasesResponseListener purchasesResponse = (res, list) -> {
            if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        for (String product : purchase.getProducts())
                            subs.put(product, new GPlayPurchase(purchase.getPurchaseToken(), product));

                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            // The acknowledgement result is not awaited; the tier below is chosen
                            // from the collected purchases either way.
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                        }
                    }
                }
            }
        };

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // The subscription query starts only inside this callback, so subs already holds the
        // one-time purchases when the second result arrives.
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, (iBResult, list) -> {
            // If either query fails, onFinish runs without writing anything, so the previously
            // stored tier stays.
            if (iBResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                onFinish.onClick(null);
            else {
                purchasesResponse.onQueryPurchasesResponse(iBResult, list);
                QueryPurchasesParams queryPurchasesParams2 = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams2, (iBResult2, list2) -> {
                    if (iBResult2.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        onFinish.onClick(null);
                    else {
                        purchasesResponse.onQueryPurchasesResponse(iBResult2, list2);

                        if (iBResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && iBResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Saved before the tier is chosen; the free branch removes it again.
                            tinyDB.putListString("sku_list", new ArrayList<>(subs.keySet()));

                            boolean can12MonthPro = false;
                            boolean canMonthPro = false;
                            boolean canLifeTime = subs.containsKey(ITEM_SKU_LIFETIME_PRO);
                            boolean canUpgrade = subs.containsKey(ITEM_SKU_UPGRADE) || subs.containsKey(ITEM_SKU_UPGRADE_PACK_1)
                                    || subs.containsKey(ITEM_SKU_UPGRADE_PACK_2);
                            // A lifetime product or any of the three upgrade products maps to the
                            // Lifetime tier.
                            if (canLifeTime || canUpgrade) {
                                if (subs.containsKey(ITEM_SKU_UPGRADE)
                                        || subs.containsKey(ITEM_SKU_UPGRADE_PACK_1)
                                        || subs.containsKey(ITEM_SKU_UPGRADE_PACK_2))
                                    canUpgrade = true;
                                canLifeTime = true;
                                tinyDB.putObject("dd_live_subscription", Subscription.Lifetime);
                                tinyDB.putBoolean("trial", false);
                                tinyDB.putString(Settings.getCurrentAppName(), "Micro Guard Pro");
                                DeepDetective.getInstance().isProUser = true;
                            }
                            // Runs when there is no lifetime product or when an upgrade product
                            // exists, and in that case a yearly or monthly subscription overwrites
                            // the Lifetime tier just written. Example: upgrade plus yearly gives
                            // Year; lifetime alone gives Lifetime; lifetime plus monthly also
                            // gives Lifetime, because canUpgrade is false and this block is
                            // skipped.
                            if (!canLifeTime || canUpgrade) {
                                // Yearly wins over monthly when both are owned.
                                if (subs.containsKey(ITEM_SKU_12MONTH_PRO)) {
                                    can12MonthPro = true;
                                    tinyDB.putObject("dd_live_subscription", Subscription.Year);
                                    tinyDB.putBoolean("trial", false);
                                    tinyDB.putString(Settings.getCurrentAppName(), "Micro Guard Pro");
                                    DeepDetective.getInstance().isProUser = true;
                                } else if (subs.containsKey(ITEM_SKU_MONTH_PRO)) {
                                    canMonthPro = true;
                                    tinyDB.putObject("dd_live_subscription", Subscription.Month);
                                    tinyDB.putBoolean("trial", false);
                                    tinyDB.putString(Settings.getCurrentAppName(), "Micro Guard Pro");
                                    DeepDetective.getInstance().isProUser = true;
                                }
                            }
                            // The free tier is stored only when none of the three tier flags is
                            // set; an upgrade always sets canLifeTime, so an upgrade alone never
                            // lands here.
                            if (!canLifeTime && !can12MonthPro && !canMonthPro) {
                                tinyDB.putObject("dd_live_subscription", Subscription.None);
                                tinyDB.putString(Settings.getCurrentAppName(), "Micro Guard Free");
                                tinyDB.removeKey("sku_list");
                                DeepDetective.getInstance().isProUser = false;
                            }
                            // Priority for the stored license record: upgrades, then lifetime,
                            // then yearly, then monthly; the first owned product is used.
                            String[] items = new String[]{
                                    ITEM_SKU_UPGRADE, ITEM_SKU_UPGRADE_PACK_1, ITEM_SKU_UPGRADE_PACK_2,
                                    ITEM_SKU_LIFETIME_PRO,
                                    ITEM_SKU_12MONTH_PRO, ITEM_SKU_MONTH_PRO
                            };
                            GPlayPurchase purchase = null;
                            for (String item : items) {
                                purchase = subs.get(item);
                                if (purchase != null) break;
                            }
                            // purchase stays null when none of the listed products is owned, and
                            // that null is passed on.
                            MYPS.storeGPlayLicense(context, purchase);
                        }
                        // Signals completion after both queries succeeded, whatever tier was
                        // chosen.
                        onFinish.onClick(null);
                    }
                });
            }
        });
    }

    /**
     * Any exception while reading the stored value yields None.
     */
    public static Subscription getSubscription(Context context) {
        try {
            TinyDB tinyDB = new TinyDB(context);
            return (Subscription) tinyDB.getObject("dd_live_subscription", Subscription.class);
        } catch (Exception e) {
            return Subscription.None;
        }
    }

    public static boolean hasPro(Context context) {
        return __hasPro != 0;
    }

    public static boolean hasSubscription(Context context) {
        return __hasSubscription != 0;
    }

    /**
     * Returns a fixed false, and isMG a fixed true, so the isCG and isMG fields set in onCreate
     * are constants.
     */
    public static boolean isCG(Context context) {
        return false;
    }

    public static boolean isLifeTime(Context context) {
        return __isLifeTime != 0;
    }

    public static boolean isMG(Context context) {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckActivityWorker.schedule(this);
        hasPro = hasPro(this);
        hasLicense = MYPS.isLicenseActive(this);
        hasSubscription = hasSubscription(this);
        // Dark mode here means a theme value of exactly 1, while BaseActivity treats any nonzero
        // value as dark.
        isDarkMode = Settings.getCurrentTheme(this) == 1;
        isCG = CheckActivity.isCG(this);
        isMG = CheckActivity.isMG(this);
    }

    /**
     * Tiers stored under dd_live_subscription, each paired with a string resource for its display
     * title.
     */
    public enum Subscription {
        None(R.string.inApp_product_none_title),
        Month(R.string.inApp_product_month_title),
        Year(R.string.inApp_product_12month_title),
        Lifetime(R.string.inApp_product_lifetime_title);

        private final int readable;

        Subscription(int readable) {
            this.readable = readable;
        }

        /**
         * Maps a tier to a list holding its one product id, for example Year to the yearly id;
         * None gives an empty list.
         */
        public static ArrayList<String> getSKU(Subscription subscription, Upgrade upgrade) {
            ArrayList<String> skuList = new ArrayList<>();

            switch (subscription) {
                case Month:
                    skuList.add(ITEM_SKU_MONTH_PRO);
                    break;
                case Year:
                    skuList.add(ITEM_SKU_12MONTH_PRO);
                    break;
                case Lifetime:
                    skuList.add(ITEM_SKU_LIFETIME_PRO);
                    break;
            }
            return skuList;
        }

        public int getReadable() {
            return readable;
        }
    }

    public enum Upgrade {
        PRO,
        GOV
    }

    public enum Version {
        STD,
        PRO
    }
}
