/*
 * Tests PlayBillingManager's path from a Play purchase to the account on a ServerStandIn. It uses
 * the real BillingClientGateway, which finds no Play Store in Robolectric, and a TestStore that
 * returns chosen purchases. The store and session are lazy because TemporaryFolder only creates
 * its root once the rule is applied, and reading folder.root earlier throws. With TestStore, the
 * tests check that a purchase is refused while signed out, that the receipt reaches the server
 * before the purchase is acknowledged, and that pending purchases are skipped on restore.
 */
package com.garlalin.agent.android.billing

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import com.garlalin.agent.android.account.DefaultAuthSessionManager
import com.garlalin.agent.android.account.OkHttpAuthSessionApi
import com.garlalin.agent.android.runtime.resolveAuthBaseUrl
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.SubscriptionStatus
import com.garlalin.agent.android.state.effectivePlanTier
import com.garlalin.agent.android.state.isSubscribed
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val server = ServerStandIn.start(0)
    /**
     * Lazy so that folder.root is first read inside a test, after the rule has created the folder.
     */
    private val store by lazy {
        JsonFileAppSettingsStore(folder.root.resolve("settings.json")).apply { update { it.copy(customServerUrl = server.baseUrl()) } }
    }
    private val session by lazy {
        DefaultAuthSessionManager(store, OkHttpAuthSessionApi(baseUrlProvider = { resolveAuthBaseUrl(store.snapshot().customServerUrl) }))
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun playBillingOnThisDeviceAnswersUnpaid() = runBlocking {
        session.register("ada@example.org", "secret")
        // The manager AppEnvironment builds when it has a context: the Play Billing client finds no
        // Play Store here, so nothing is owned and nothing reaches the account.
        val billing = PlayBillingManager(BillingClientGateway(RuntimeEnvironment.getApplication()), session)
        // Both calls go through the real Play Billing client, with no Play Store to answer them.
        billing.restorePurchases()
        billing.purchase(Robolectric.buildActivity(Activity::class.java).setup().get(), "pro")
        // The failure shows up as an errorMessage in the state, not as a thrown exception.
        assertNotNull(billing.state.value.errorMessage)
        assertTrue(billing.state.value.ownedProductIds.isEmpty())
        assertFalse(store.snapshot().isSubscribed())
        // No receipt was posted for the account.
        assertNull(server.receiptOf("ada@example.org"))
    }

    /** The Play Store as a test sets it: it sells [products] and reports [bought] for the next purchase and restore. */
    private class TestStore(private val bought: List<StorePurchase>) : PlayStoreGateway {
        /**
         * Builds one product per default subscription id, with its plan taken from
         * planFromProductId. The !! fails if any default id maps to no plan.
         */
        private val products = DEFAULT_PLAY_SUBSCRIPTION_IDS.map { id ->
            StoreProduct(id, planFromProductId(id)!!, id, "", "1 EUR", offerToken = "offer-$id")
        }
        /**
         * Records acknowledged purchase tokens in call order, so a test can check whether and when
         * acknowledgement happened.
         */
        val acknowledged = mutableListOf<String>()
        override suspend fun connect() = Unit
        override suspend fun querySubscriptionProducts(productIds: List<String>) = products.filter { it.productId in productIds }
        override suspend fun queryActiveSubscriptions() = bought
        /**
         * The purchase flow completes at once with the same list that queryActiveSubscriptions
         * reports.
         */
        override suspend fun launchSubscriptionPurchase(activity: Activity, product: StoreProduct) = PurchaseLaunchResult.Completed(bought)
        override suspend fun acknowledgePurchase(purchaseToken: String) {
            acknowledged += purchaseToken
        }
    }

    @Test
    fun aPlayPurchaseReachesTheAccountBeforeItIsAcknowledged() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Picks the first default id whose plan is "pro".
        val proMonthly = DEFAULT_PLAY_SUBSCRIPTION_IDS.first { planFromProductId(it) == "pro" }
        // The token Google Play hands out for the purchase; the server accepts no other.
        val token = server.issuePlayPurchase(proMonthly)
        val play = TestStore(listOf(StorePurchase(proMonthly, token, "GPA.1", purchaseTimeMillis = 1_700_000_000_000)))
        val billing = PlayBillingManager(play, session)
        // Signed out, the account cannot take the receipt, so the purchase stays unacknowledged.
        billing.purchase(activity, "pro")
        assertEquals("Not authenticated. Sign in first.", billing.state.value.errorMessage)
        // Nothing was acknowledged while the receipt could not be delivered.
        assertTrue(play.acknowledged.isEmpty())

        session.register("ada@example.org", "secret")
        billing.purchase(activity, "pro")
        assertEquals("Play subscription synced for Pro.", billing.state.value.statusMessage)
        assertEquals(listOf(token), play.acknowledged)
        val receipt = server.receiptOf("ada@example.org")
        // The stored receipt has acknowledged set to false, which shows it was sent before the
        // purchase was acknowledged.
        assertEquals(
            """{"product_id":"$proMonthly","plan":"pro","purchase_token":"$token","order_id":"GPA.1",""" +
                """"purchase_time_millis":1700000000000,"acknowledged":false,"source":"google"}""",
            receipt,
        )
        assertEquals(SubscriptionStatus.ACTIVE, store.snapshot().subscription.status)
        assertEquals("pro", store.snapshot().effectivePlanTier)

        // A purchase Play still holds as pending is neither sent nor acknowledged on restore.
        val pending = TestStore(listOf(StorePurchase(DEFAULT_PLAY_SUBSCRIPTION_IDS[2], "token-2", state = StorePurchaseState.PENDING)))
        PlayBillingManager(pending, session).restorePurchases()
        assertTrue(pending.acknowledged.isEmpty())
        // The tier is still "pro" from the earlier purchase.
        assertEquals("pro", store.snapshot().effectivePlanTier)
    }
}
