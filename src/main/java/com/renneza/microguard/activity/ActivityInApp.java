/*
 * Shows the upgrade screen and runs Google Play Billing purchases for the lifetime, monthly and
 * yearly PRO products. onCreate reads the manageMode extra and builds the static panels, then
 * calls initGoogle. initGoogle connects a BillingClient, in manage mode looks up the current
 * subscription's purchase token, queries the in-app and subscription product details one after the
 * other, and passes the merged list to showItems to fill prices and buy buttons. Buy buttons call
 * purchaseItem, or purchaseUpgradeItem when oldPurchaseToken is set, and purchase results come
 * back through the listener built in initGoogle, which records the plan in tinyDB and offers a
 * restart. Billing failures go through onError, which ends the connection and shows the error
 * panel; its retry button calls initGoogle again.
 */
package com.renneza.microguard.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.renneza.deepdetective.DeepDetective;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.CustomViewPager;
import com.renneza.microguard.utility.FragmentUpgradeVersion;
import com.renneza.microguard.utility.adapter.PagerAdapter;
import com.renneza.microguard.utility.adapter.PagerChangeAdapter;
import com.renneza.microguard.utility.object.Notification;
import com.renneza.module.myps.utils.CustomProgressDialog;
import com.renneza.module.myps.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class ActivityInApp extends CheckActivity {

    /**
     * Both local codes lie outside the Play Billing response code values, so onError can take them
     * through the same parameter. 1001 has no case of its own and falls to the default branch,
     * showing the no-connection texts with "(E=1001)".
     */
    private static final int ERROR_LUCKY_PATCHER = 1001;
    /**
     * Passed by showItems when the merged product list is empty; onError handles it with the Play
     * error texts.
     */
    private static final int ERROR_NO_ITEMS = 1002;

    /**
     * Created anew by every initGoogle call and ended by deInitGoogle; purchaseItem and
     * purchaseUpgradeItem use whichever instance is current.
     */
    private BillingClient billingClient;
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
    };

    /**
     * Read when labelling and colouring the current plan and when deciding whether the selling
     * pager gets a page.
     */
    private boolean isGov = false;
    /**
     * Set from the "manageMode" intent extra in onCreate before any init method runs. When true,
     * the pager is hidden, the owned subscription is queried and buy buttons are hidden for plans
     * at or below the current one.
     */
    private boolean manageMode = false;

    /**
     * Empty means a buy button starts a fresh purchase; a non-empty token, found only in manage
     * mode, makes the month and year buttons replace that subscription through
     * purchaseUpgradeItem.
     */
    private String oldPurchaseToken = "";

    /**
     * Returns the saving of discountedPrice against originalPrice as a percentage; for 12 × 4.99 =
     * 59.88 and 39.99 it gives 19.89 × 100 / 59.88 ≈ 33.2. A zero originalPrice divides by zero in
     * double arithmetic and yields an infinite or NaN value instead of throwing.
     */
    private static double discountedPrice(double originalPrice, double discountedPrice) {
        return ((originalPrice - discountedPrice) * 100) / originalPrice;
    }

    /**
     * Any Throwable from endConnection is swallowed, so the calls from onError, onDestroy and the
     * setup-failure path never fail here.
     */
    private void deInitGoogle() {
        try {
            if (billingClient != null) billingClient.endConnection();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Shows the current-plan panel only when getSubscription reports a plan other than None and
     * hasLicense is false.
     */
    private void initCurrentGoogleSubArea() {
        final Subscription subscription = getSubscription(this);

        if (subscription == Subscription.None || hasLicense) findViewById(R.id.google_subs).setVisibility(View.GONE);
        else {
            findViewById(R.id.google_subs).setVisibility(View.VISIBLE);

            final TextView textView = findViewById(R.id.current_sub);
            textView.setText(getString(subscription.getReadable()));
            textView.setTextColor(ContextCompat.getColor(this, isGov ? R.color.accentYellow : R.color.colorAccent));
            // Appends the tier label to the readable plan name, so a readable name X becomes "X
            // (PRO)" or "X (GOV)"; trim drops surrounding whitespace from the string resource
            // first.
            textView.setText(String.format("%s (%s)", textView.getText().toString().trim(), isGov ? "GOV" : "PRO"));

            // Lifetime is bought as a one-time in-app product, so there is no recurring
            // subscription to cancel and the button is hidden.
            findViewById(R.id.cancel).setVisibility(subscription == Subscription.Lifetime ? View.GONE : View.VISIBLE);
            findViewById(R.id.cancel).setOnClickListener(view -> {
                try {
                    // Opens the Play Store subscriptions page for this package; if no activity can
                    // handle the VIEW intent, startActivity throws and a no-browser toast is shown
                    // instead.
                    Uri uri = Uri.parse(String.format("https://play.google.com/store/account/subscriptions?package=%s", getPackageName()));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                    Utility.ToastUtility.show(this, getString(R.string.no_browser));
                }
            });
        }
    }

    /**
     * Builds a new BillingClient whose listener receives the outcome of launched billing flows,
     * then starts the connection. Pending purchases are enabled for one-time products, and the
     * client reconnects automatically after a service disconnect.
     */
    private void initGoogle() {
        billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, list) -> {
                    // Only OK with at least one purchase updates stored state. An empty list and
                    // ITEM_ALREADY_OWNED both defer to checkProfessional, and every other code,
                    // such as USER_CANCELED, is ignored here.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (list != null && !list.isEmpty()) {
                            boolean hasPending = false;

                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // Unacknowledged purchases are acknowledged on the spot,
                                    // because Play refunds purchases that stay unacknowledged.
                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken()).build();
                                        billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
                                    }
                                    // Copied into an ArrayList so the three contains checks below
                                    // run against one list.
                                    final ArrayList<String> skus = new ArrayList<>(purchase.getProducts());

                                    // The checks run month, then year, then lifetime, so a
                                    // purchase listing more than one of these products records
                                    // only the first match. Each match stores the plan under
                                    // "dd_live_subscription", clears the "trial" flag that
                                    // showItems reads for trial eligibility, and marks the user as
                                    // pro.
                                    if (skus.contains(CheckActivity.ITEM_SKU_MONTH_PRO)) {
                                        tinyDB.putObject("dd_live_subscription", Subscription.Month);
                                        tinyDB.putBoolean("trial", false);
                                        DeepDetective.getInstance().isProUser = true;
                                    } else if (skus.contains(CheckActivity.ITEM_SKU_12MONTH_PRO)) {
                                        tinyDB.putObject("dd_live_subscription", Subscription.Year);
                                        tinyDB.putBoolean("trial", false);
                                        DeepDetective.getInstance().isProUser = true;
                                    } else if (skus.contains(CheckActivity.ITEM_SKU_LIFETIME_PRO)) {
                                        tinyDB.putObject("dd_live_subscription", Subscription.Lifetime);
                                        tinyDB.putBoolean("trial", false);
                                        DeepDetective.getInstance().isProUser = true;
                                    }
                                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    // Pending purchases write nothing; they only switch the dialog
                                    // text to the pending variant.
                                    hasPending = true;
                                }
                            }


                            // The dialog cannot be cancelled, so its restart button is the only
                            // way on; the restart runs after the state above has been written.
                            new CustomDialog(this)
                                    .setTitle(R.string.dialog_inapp_title)
                                    .setMessage(hasPending ? R.string.dialog_inapp_desc_pending : R.string.dialog_inapp_desc)
                                    .setPositiveButton(R.string.restart, (dialog, id) -> {
                                        new CustomProgressDialog(this)
                                                .setMessage(getString(R.string.restarting_app))
                                                .show();
                                        // After 1.5 s the whole task is closed with finishAffinity
                                        // and StartActivity is launched with a fade transition.
                                        new Handler().postDelayed(() -> {
                                            finishAffinity();
                                            startActivity(new Intent(this, StartActivity.class));
                                            overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                                        }, 1500);
                                    })
                                    .setCancelable(false)
                                    .show();
                        } else checkProfessional(this, null);

                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                        checkProfessional(this, null);
                })
                .enableAutoServiceReconnection()
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
        // On OK, setup continues to product loading; otherwise the connection is ended and either
        // the plan panel or the error panel is shown.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    final Subscription currentSubscription = getSubscription(ActivityInApp.this);

                    // In manage mode the owned subscriptions are queried first, so a later month
                    // or year purchase can replace the current plan instead of adding a second
                    // one.
                    if (manageMode) {
                        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
                        billingClient.queryPurchasesAsync(params, (billingResult2, list) -> {
                            if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // SKUS is the product list returned by Subscription.getSKU for the
                                // current plan. The first purchased subscription whose products
                                // all lie in it supplies oldPurchaseToken, and the loop stops
                                // there.
                                final ArrayList<String> SKUS = Subscription.getSKU(currentSubscription, null);

                                for (Purchase purchase : list) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        final ArrayList<String> skus = new ArrayList<>(purchase.getProducts());
                                        if (SKUS.containsAll(skus)) {
                                            oldPurchaseToken = purchase.getPurchaseToken();
                                            break;
                                        }
                                    }
                                }
                            }

                            // Products are loaded whether or not a token was found; if the query
                            // failed, oldPurchaseToken is left as it was.
                            if (oldPurchaseToken.isEmpty()) loadInApps(currentSubscription);
                            else loadInApps(currentSubscription);
                        });
                    } else loadInApps(currentSubscription);
                } else {
                    // The client is ended before the UI reacts, so the retry button builds a new
                    // one through initGoogle.
                    deInitGoogle();
                    runOnUiThread(() -> {
                        // When managing a plan whose panel is visible, the failure only removes
                        // the purchase section and still shows the content, keeping the current
                        // plan and its cancel link usable. In any other case the error panel
                        // replaces the content.
                        if (manageMode && findViewById(R.id.google_subs).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.google).setVisibility(View.GONE);
                            findViewById(R.id.in_app_desc).setVisibility(View.GONE);
                            findViewById(R.id.content).setVisibility(View.VISIBLE);
                        } else onError(billingResult.getResponseCode());
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }

            // Queries the lifetime product as INAPP and the two plans as SUBS in two chained
            // requests. The second request starts only after the first returns OK, and both lists
            // are merged, in-app first, before showItems runs.
            private void loadInApps(Subscription subscription) {
                ArrayList<QueryProductDetailsParams.Product> inAPP = new ArrayList<>();
                for (String id : new String[]{
                        CheckActivity.ITEM_SKU_LIFETIME_PRO
                }) {
                    inAPP.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }

                ArrayList<QueryProductDetailsParams.Product> subs = new ArrayList<>();
                for (String id : new String[]{
                        CheckActivity.ITEM_SKU_MONTH_PRO,
                        CheckActivity.ITEM_SKU_12MONTH_PRO
                }) {
                    subs.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                }

                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                                .setProductList(inAPP)
                                .build(),
                        (billingResult1, productDetailsResult1) -> {
                            // Either failing request ends in onError with its own response code;
                            // every view change from these callbacks is posted through
                            // runOnUiThread.
                            if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                                                .setProductList(subs)
                                                .build(),
                                        (billingResult2, productDetailsResult2) -> runOnUiThread(() -> {
                                            if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                List<ProductDetails> products = new ArrayList<>(productDetailsResult1.getProductDetailsList());
                                                // The merged list can still be empty, which
                                                // showItems turns into ERROR_NO_ITEMS.
                                                products.addAll(productDetailsResult2.getProductDetailsList());

                                                showItems(products, subscription, null);
                                            } else onError(billingResult2.getResponseCode());
                                        }));
                            } else runOnUiThread(() -> onError(billingResult1.getResponseCode()));
                        });
            }
        });
    }

    /**
     * Keeps the license section hidden.
     */
    private void initLicenseArea() {
        findViewById(R.id.licenseArea).setVisibility(View.GONE);
        findViewById(R.id.licenseKey).setOnClickListener(view -> {
        });

        findViewById(R.id.buyLicenseKey).setOnClickListener(view -> {
        });
    }

    /**
     * Builds the selling pager and the description texts. The pager holds a single PRO page,
     * except in manage mode with a GOV or Lifetime plan, where it stays empty.
     */
    private void initSellingArea() {
        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        final Subscription subscription = getSubscription(this);
        if (manageMode && (isGov || subscription == Subscription.Lifetime)) {
        } else {
            adapter.add(new FragmentUpgradeVersion().setUpgrade(Upgrade.PRO), "PRO");
        }

        final PagerChangeAdapter pagerChangeAdapter = new PagerChangeAdapter() {
            // Resolved when the anonymous adapter is created, after setContentView, so the lookup
            // finds the inflated row container.
            private final LinearLayout benefitRows = findViewById(R.id.benefitRows);

            @Override
            public void onPageSelected(int position) {
                // Each child of benefitRows must be a LinearLayout whose first child is a
                // LinearLayout with at least three children, or the casts and getChildAt calls
                // throw. The buyPRO and trialArea updates sit inside this loop, so with no rows
                // they are never applied.
                for (int i = 0; i < benefitRows.getChildCount(); i++) {
                    final LinearLayout benefitTitle = (LinearLayout) benefitRows.getChildAt(i);
                    final LinearLayout layout = (LinearLayout) benefitTitle.getChildAt(0);

                    // Outside manage mode, the second and third cells of each row are reset to
                    // full opacity.
                    if (!manageMode) {
                        layout.getChildAt(1).setAlpha(1);
                        layout.getChildAt(2).setAlpha(1);
                    }
                    findViewById(R.id.buyPRO).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                    // trialArea's tag is a Boolean set by showItems. Before that it is null,
                    // unboxing it throws and the catch leaves the area unchanged, which is what
                    // happens on the first call from initSellingArea.
                    try {
                        boolean hasTrial = (boolean) findViewById(R.id.trialArea).getTag();
                        findViewById(R.id.trialArea).setVisibility((hasTrial && position == 0) ? View.VISIBLE : View.GONE);
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        final CustomViewPager mViewPager = findViewById(R.id.mViewPager);
        mViewPager.setAdapter(adapter);
        // Keeps every page alive off screen, so fragments are not recreated while swiping.
        mViewPager.setOffscreenPageLimit(adapter.getCount());
        mViewPager.setClipToPadding(false);
        // 12 dp side padding with clipToPadding off lets neighbouring pages show at the edges.
        mViewPager.setPadding(com.renneza.microguard.utility.Utility.dpToInt(this, 12), 0,
                com.renneza.microguard.utility.Utility.dpToInt(this, 12), 0);
        mViewPager.addOnPageChangeListener(pagerChangeAdapter);
        // The listener is not called for the initial page, so page 0 is applied by hand.
        pagerChangeAdapter.onPageSelected(0);
        SmartTabLayout mSmartTabLayoutSecond = findViewById(R.id.mSmartTabLayoutSecond);
        mSmartTabLayoutSecond.setViewPager(mViewPager);
        mSmartTabLayoutSecond.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.accentGreen));

        findViewById(R.id.in_app_desc).setVisibility(View.VISIBLE);
        // Manage mode shows the title and the plan-switching note; otherwise only the general
        // upgrade description is shown.
        findViewById(R.id.in_app_desc_title).setVisibility(manageMode ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.in_app_desc_message)).setText(manageMode ? R.string.note_switch_sub_v2 : R.string.inApp_desc_v2);

        mViewPager.setVisibility(manageMode ? View.GONE : View.VISIBLE);

        // A Lifetime plan in manage mode has nothing left to buy, so the description, purchase and
        // license sections give way to the thank-you panel with a share button.
        if (manageMode && subscription == Subscription.Lifetime) {
            findViewById(R.id.in_app_desc).setVisibility(View.GONE);
            findViewById(R.id.google).setVisibility(View.GONE);
            findViewById(R.id.licenseArea).setVisibility(View.GONE);
            findViewById(R.id.highest_tier_thank_you).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setOnClickListener(view -> com.renneza.microguard.utility.Utility.shareApp(this));
        } else {
            findViewById(R.id.highest_tier_thank_you).setVisibility(View.GONE);
        }
    }

    /**
     * Ends the billing connection and swaps the content for the error panel. Both branches change
     * the same views and differ only in texts, each ending in "(E=code)" so the code reaches the
     * user.
     */
    private void onError(int errorCode) {
        deInitGoogle();

        TextView title = findViewById(R.id.no_internet_title);
        TextView message = findViewById(R.id.no_internet_error);
        switch (errorCode) {
            // Codes not listed below, including ERROR_LUCKY_PATCHER, get the no-internet texts;
            // case order inside a switch does not matter.
            default:
                title.setText(getString(R.string.no_internet_connection));
                message.setText(getString(R.string.check_internet_connection) + " (E=" + errorCode + ")");
                findViewById(R.id.content).setVisibility(View.GONE);
                findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
                break;
            case ERROR_NO_ITEMS: // no products were returned
            // -3 is the Play Billing service timeout code, written here as a literal.
            case -3: // service timeout
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            case BillingClient.BillingResponseCode.USER_CANCELED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                title.setText(getString(R.string.error_occurred_title));
                message.setText(getString(R.string.gplay_error) + " (E=" + errorCode + ")");
                findViewById(R.id.content).setVisibility(View.GONE);
                findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Passes both arguments straight to purchaseItem.
     */
    private void showCancelHint(ProductDetails productDetails, String offerToken) {
        purchaseItem(productDetails, offerToken);
    }

    /**
     * Fills prices and buy buttons from the queried products; an empty list shows the
     * ERROR_NO_ITEMS panel and the content stays hidden. Each product is handled in its own try
     * block, so a failure on one leaves the others' views set. The monthly and yearly prices are
     * collected for the discount label at the end.
     */
    private void showItems(List<ProductDetails> products, Subscription subscription, Upgrade upgrade) {
        if (products.isEmpty()) onError(ERROR_NO_ITEMS);
        else {
            String monthPrice = "", yearPrice = "";
            for (ProductDetails PD : products) {
                try {
                    String amountLocalised = "";
                    try {
                        // In-app products use their one-time price, and subscriptions take the
                        // first pricing phase of the last listed offer. Any failure leaves
                        // amountLocalised empty, which then shows as a blank price.
                        if (PD.getProductType().equals(BillingClient.ProductType.INAPP))
                            amountLocalised = PD.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        else if (PD.getProductType().equals(BillingClient.ProductType.SUBS)) {
                            final List<ProductDetails.SubscriptionOfferDetails> offers = PD.getSubscriptionOfferDetails();
                            amountLocalised = offers.get(offers.size() - 1).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                        }
                    } catch (Throwable ignored) {
                    }

                    final ArrayList<String> collected_items = tinyDB.getListString("sku_list");
                    // Owning any upgrade product in the stored "sku_list" counts as owning
                    // lifetime. Because this is ORed with the product id check, the lifetime block
                    // then runs for every product.
                    boolean boughtUpgrade = collected_items.contains(CheckActivity.ITEM_SKU_UPGRADE) ||
                            collected_items.contains(CheckActivity.ITEM_SKU_UPGRADE_PACK_1) ||
                            collected_items.contains(CheckActivity.ITEM_SKU_UPGRADE_PACK_2);
                    if (PD.getProductId().equals(ITEM_SKU_LIFETIME_PRO) || boughtUpgrade) {
                        final TextView textView7 = findViewById(R.id.mLPrice);
                        // An owned lifetime shows the already-owned text and gives the buy button
                        // no new listener.
                        if (subscription == Subscription.Lifetime || boughtUpgrade) {
                            textView7.setText(getString(R.string.already_owned));
                        } else {
                            textView7.setText(amountLocalised);
                            findViewById(R.id.mBuySubL).setOnClickListener(v -> purchaseItem(PD, ""));
                            final TextView discount = findViewById(R.id.mLDiscount);
                            discount.setText(getString(R.string.unlimited));
                            discount.setVisibility(View.VISIBLE);
                        }
                    }

                    if (PD.getProductId().equals(ITEM_SKU_12MONTH_PRO)) {
                        // Keeps only digits and dots for the discount maths, so "$39.99" becomes
                        // "39.99", while a comma decimal such as "39,99 €" becomes "3999".
                        yearPrice = amountLocalised.replaceAll("[^\\d.]", "");
                        try {
                            // A trial is offered only when the "trial" flag is unset or true,
                            // manage mode is off, and some offer has the id "freetrial" or a
                            // "freetrial" tag; an offer with a null id is skipped even if tagged.
                            // The result is stored as trialArea's tag for the pager listener.
                            final boolean hasTrial = tinyDB.getBoolean("trial", true) && !manageMode && PD.getSubscriptionOfferDetails() != null && PD.getSubscriptionOfferDetails().stream().anyMatch(item -> item.getOfferId() != null && (item.getOfferId().equals("freetrial") || item.getOfferTags().contains("freetrial")));
                            findViewById(R.id.trialArea).setVisibility(hasTrial ? View.VISIBLE : View.GONE);
                            findViewById(R.id.trialArea).setTag(hasTrial);

                            ((TextView) findViewById(R.id.trialDesc)).setText(String.format(getString(R.string.trial_desc_v2), amountLocalised));
                            ((TextView) findViewById(R.id.mTrialSubtitle)).setText(String.format(getString(R.string.then_12_99_year), amountLocalised));
                        } catch (Throwable throwable) {
                            // Any failure hides the trial and stores false, so later page changes
                            // keep it hidden.
                            findViewById(R.id.trialArea).setVisibility(View.GONE);
                            findViewById(R.id.trialArea).setTag(false);
                        }

                        // The yearly row is hidden for a yearly plan, and in manage mode also for
                        // Lifetime.
                        boolean already12MonthBought = subscription == Subscription.Year || (manageMode && subscription == Subscription.Lifetime);
                        ((LinearLayout) findViewById(R.id.mBuySubY).getParent()).setVisibility(already12MonthBought ? View.GONE : View.VISIBLE);
                        if (!already12MonthBought) {
                            final TextView textView8 = findViewById(R.id.mYPrice);
                            textView8.setText(amountLocalised);
                            findViewById(R.id.mBuySubY).setOnClickListener(view -> {
                                try {
                                    List<ProductDetails.SubscriptionOfferDetails> offerDetails = PD.getSubscriptionOfferDetails();
                                    // The last offer is used, matching the price shown above; with
                                    // no offers the list access throws and a toast is shown.
                                    String offerToken = offerDetails.get(offerDetails.size() - 1).getOfferToken();

                                    // With a token from manage mode, the yearly plan replaces the
                                    // old one with time proration, crediting unused time;
                                    // otherwise a plain purchase starts.
                                    if (oldPurchaseToken.isEmpty()) showCancelHint(PD, offerToken);
                                    else
                                        purchaseUpgradeItem(PD, offerToken, oldPurchaseToken, BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION);
                                } catch (Exception ignored) {
                                    Utility.ToastUtility.show(this, getString(R.string.error_occurred));
                                }

                            });
                            // The trial button first shows a note. Only OK searches the offers for
                            // the trial by the same rule as the eligibility check and buys that
                            // offer; if none matches, a toast is shown instead.
                            findViewById(R.id.trial).setOnClickListener(view -> new CustomDialog(this)
                                    .setTitle(getString(R.string.note))
                                    .setMessage(getString(R.string.trial_desc_v1))
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        try {
                                            String offerToken = "";
                                            List<ProductDetails.SubscriptionOfferDetails> offerDetails = PD.getSubscriptionOfferDetails();
                                            if (offerDetails != null) {
                                                for (ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                                                    if (offer.getOfferId() != null && (offer.getOfferId().equals("freetrial") || offer.getOfferTags().contains("freetrial"))) {
                                                        offerToken = offer.getOfferToken();
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!offerToken.isEmpty()) purchaseItem(PD, offerToken);
                                            else
                                                Utility.ToastUtility.show(this, getString(R.string.error_occurred));
                                        } catch (Exception ignored) {
                                            Utility.ToastUtility.show(this, getString(R.string.error_occurred));
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show());
                        }
                    }

                    if (PD.getProductId().equals(ITEM_SKU_MONTH_PRO)) {
                        monthPrice = amountLocalised.replaceAll("[^\\d.]", "");
                        // The monthly row is hidden for a monthly plan, and in manage mode also
                        // for Year or Lifetime.
                        boolean free_sub_1month = subscription == Subscription.Month ||
                                (manageMode && (subscription == Subscription.Year || subscription == Subscription.Lifetime));
                        ((LinearLayout) findViewById(R.id.mBuySubM).getParent()).setVisibility(free_sub_1month ? View.GONE : View.VISIBLE);
                        if (!free_sub_1month) {
                            ((TextView) findViewById(R.id.mMPrice)).setText(amountLocalised);
                            findViewById(R.id.mBuySubM).setOnClickListener(view -> {
                                try {
                                    List<ProductDetails.SubscriptionOfferDetails> offerDetails = PD.getSubscriptionOfferDetails();
                                    String offerToken = offerDetails.get(offerDetails.size() - 1).getOfferToken();

                                    // A monthly switch from an existing plan uses DEFERRED
                                    // replacement, so the change takes effect when the current
                                    // plan's period ends.
                                    if (oldPurchaseToken.isEmpty()) showCancelHint(PD, offerToken);
                                    else
                                        purchaseUpgradeItem(PD, offerToken, oldPurchaseToken, BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED);
                                } catch (Exception ignored) {
                                    Utility.ToastUtility.show(this, getString(R.string.error_occurred));
                                }

                            });
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            // The yearly discount compares twelve monthly prices with the yearly price, so 4.99
            // and 39.99 give "- 33%". It is hidden for yearly subscribers or when either price is
            // missing, and a parse failure only logs, leaving the label's visibility unchanged.
            try {
                final TextView discount = findViewById(R.id.mYDiscount);
                if (!monthPrice.isEmpty() && !yearPrice.isEmpty()) {
                    final double month_price = Double.parseDouble(monthPrice);
                    final double year_price = Double.parseDouble(yearPrice);

                    if (subscription != Subscription.Year) {
                        discount.setText("- " + Math.round(discountedPrice(month_price * 12, year_price)) + "%");
                        discount.setVisibility(View.VISIBLE);
                    } else discount.setVisibility(View.GONE);
                } else discount.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shown only after every product has been processed, so prices and buttons are filled
            // before the content appears.
            findViewById(R.id.content).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        // manageMode is assigned inside this call, before the init methods below read it.
        com.renneza.microguard.utility.Utility.ToolbarUtility.setup(this, getString((manageMode = getIntent().getBooleanExtra("manageMode", false)) ? R.string.settings_title_manage_subs : R.string.inApp_title));

        int notification_id = getIntent().getIntExtra("notification_id", -1);
        // A non-negative notification_id extra cancels that notification; the default of -1 skips
        // it.
        if (notification_id >= 0) Notification.cancel(this, notification_id);

        // Both panels stay hidden until billing loads the products or reports an error.
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.no_internet).setVisibility(View.GONE);

        initLicenseArea();
        initSellingArea();
        // Runs before initGoogle because the setup-failure path checks google_subs visibility.
        initCurrentGoogleSubArea();

        // When PackageUtils.hasLuckyPatcher returns true, billing is not started and the error
        // panel shows code 1001.
        if (com.renneza.microguard.utility.Utility.PackageUtils.hasLuckyPatcher(this)) {
            onError(ERROR_LUCKY_PATCHER);
        } else initGoogle();

        // Retry hides the error panel and, after 250 ms, repeats the same check and starts a new
        // billing client.
        findViewById(R.id.try_again).setOnClickListener(view -> {
            findViewById(R.id.no_internet).setVisibility(View.GONE);
            new Handler().postDelayed(() -> {
                if (com.renneza.microguard.utility.Utility.PackageUtils.hasLuckyPatcher(this)) {
                    onError(ERROR_LUCKY_PATCHER);
                } else initGoogle();
            }, 250);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the connection so the client does not outlive the activity.
        deInitGoogle();
    }

    /**
     * Launches the Play purchase sheet for one product; subscriptions carry the offer token, while
     * in-app products are built without one. The purchase result itself arrives at the listener
     * set in initGoogle. Only an immediate ITEM_ALREADY_OWNED is handled here, through
     * checkProfessional, and any exception shows a toast.
     */
    public void purchaseItem(ProductDetails details, String offerToken) {
        try {
            final List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
            productDetailsParams.add(details.getProductType().equals(BillingClient.ProductType.INAPP) ? BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .build() : BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offerToken)
                    .build());

            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParams)
                    .build();
            int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                checkProfessional(this, false, null);
        } catch (Exception e) {
            com.renneza.module.myps.utils.Utility.ToastUtility.show(this, getString(R.string.error_occurred));
            e.printStackTrace();
        }
    }

    /**
     * Same as purchaseItem, but adds the old purchase token and the replacement mode, so Play
     * replaces the existing subscription instead of creating a second one.
     */
    public void purchaseUpgradeItem(ProductDetails details, String offerToken, String oldToken, int replacementMode) {
        try {
            final List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
            productDetailsParams.add(details.getProductType().equals(BillingClient.ProductType.INAPP) ? BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .build() : BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offerToken)
                    .build());
            final BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldToken)
                    .setSubscriptionReplacementMode(replacementMode)
                    .build();

            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParams)
                    .setSubscriptionUpdateParams(subscriptionUpdateParams)
                    .build();

            int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                checkProfessional(this, false, null);
        } catch (Exception e) {
            com.renneza.module.myps.utils.Utility.ToastUtility.show(this, getString(R.string.error_occurred));
            e.printStackTrace();
        }
    }
}
