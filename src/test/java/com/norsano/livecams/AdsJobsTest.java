/*
 * Checks what the remove-ads purchase does and how ads follow the screens. A purchase arriving
 * through the billing callback, or already stored at launch, hides the banners and the purchase
 * menu item. The banner is visible while a screen is resumed and gone once it is paused. The
 * interstitial appears on the seventh showing of the list.
 */
package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Remove ads and the ads themselves. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    @Before
    public void setUp() throws Exception {
        // Resets the app's static state so that ads and interstitial counters start as a new
        // process has them.
        AppHost.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // The purchase list is static, so a purchase added by one test would otherwise hide ads in
        // later tests.
        purchaseStore().clear();
    }

    /** The billing stand-in's store of this device's purchases, reached from the test alone. */
    @SuppressWarnings("unchecked")
    private static List<Purchase> purchaseStore() throws Exception {
        // Reads BillingClient's private static "purchases" field by reflection. get(null) works
        // because the field is static.
        Field purchases = BillingClient.class.getDeclaredField("purchases");
        purchases.setAccessible(true);
        return (List<Purchase>) purchases.get(null);
    }

    private static int menuItems(MainActivity main) {
        // Idling first lets any pending menu invalidation run before the items are counted.
        AppHost.idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().size();
    }

    @Test
    public void noAdsStartsTheBillingFlowAndAPurchaseHidesAdsAndMenu() throws Exception {
        MainActivity main = AppHost.launch().get();
        // Before a purchase, the toolbar holds just the purchase action.
        assertEquals(1, menuItems(main));
        shadowOf(main).clickMenuItem(R.id.action_purchase);
        AppHost.idle();
        // the stand-in answers unpaid: the flow ends cancelled
        assertFalse(MainActivity.isHideAds);
        assertEquals(View.VISIBLE, main.adsLinearLayout.getVisibility());

        // Calls the billing callback directly with one purchase, as a completed payment would.
        main.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(new Purchase()));
        assertTrue(MainActivity.isHideAds);
        assertEquals(View.GONE, main.adsLinearLayout.getVisibility());
        assertEquals(0, menuItems(main));
        // A newly built screen reads the static isHideAds flag, so it starts with its ads hidden.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(View.GONE, search.adsLinearLayout.getVisibility());
    }

    @Test
    public void aPurchaseFoundAtStartHidesAdsAndMenu() throws Exception {
        // Stored before launch, so the purchase is found by the start-up check, not by the
        // callback.
        purchaseStore().add(new Purchase());
        MainActivity main = AppHost.launch().get();
        AppHost.idle();
        assertTrue(MainActivity.isHideAds);
        assertEquals(View.GONE, main.adsLinearLayout.getVisibility());
        assertEquals(0, menuItems(main));
    }

    @Test
    public void theBannerFollowsTheScreenAndTheInterstitialShowsEveryNthReturn() throws Exception {
        ActivityController<MainActivity> main = AppHost.launch();
        assertEquals(View.VISIBLE, main.get().adsLinearLayout.getVisibility());
        main.pause();
        assertEquals(View.GONE, main.get().adsLinearLayout.getVisibility());
        ActivityController<CategoryActivity> category = Robolectric.buildActivity(CategoryActivity.class).setup();
        assertEquals(View.VISIBLE, category.get().adsLinearLayout.getVisibility());
        category.pause();
        assertEquals(View.GONE, category.get().adsLinearLayout.getVisibility());

        int returns = 0;
        // Each pass resumes the list once more. The cap of 20 keeps the test finite if the
        // interval never changes.
        while (MainActivity.interstitialInterval == 7 && returns < 20) {
            main.resume();
            AppHost.idle();
            main.pause();
            returns++;
        }
        // the 7th showing of the list (launch, then 6 returns) shows it; closing it lengthens the interval
        assertEquals(6, returns);
        // The interval grows from 7 to 9 and the counter restarts at 0.
        assertEquals(9, MainActivity.interstitialInterval);
        assertEquals(0, MainActivity.interstitialCounter);
    }
}
