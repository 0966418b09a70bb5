/*
 * Builds the account and subscription settings screen as a single scrolling column under a black
 * top bar. It has no billing or sign-in logic of its own: every button forwards to a callback from
 * the caller, and the purchase buttons pass along the product id. SubscriptionView owns the only
 * local state, which is the email text, the password text and the register-mode flag. It passes
 * these down as MutableState, and emailAccountGroup both reads and writes them. The isLoggedIn
 * flag chooses which account block is shown, and it also gates the trial banner and the manage
 * section.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.SectionHeader
import com.garlalin.agent.android.ui.SettingsGroup
import com.garlalin.agent.android.ui.Spacing
import com.garlalin.agent.android.ui.theme.AgentTokens

/**
 * 订阅/账户（合并页）。
 *
 * 未登录：邮箱登录/注册表单 + Google 登录 + 订阅方案。
 * 已登录：当前订阅状态 + 方案卡片 + 管理（管理订阅/恢复购买/退出）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionView(
    isLoggedIn: Boolean,
    email: String,
    isSubscribed: Boolean,
    planName: String,
    isTrialAvailable: Boolean,
    trialDaysRemaining: Int?,
    billingProducts: List<BillingProductUi>,
    onGoogleSignIn: () -> Unit,
    onStartTrial: () -> Unit,
    onPurchase: (productId: String) -> Unit,
    onManageSubscriptions: () -> Unit,
    onRestorePurchases: () -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    onEmailLogin: ((String, String) -> Unit)? = null,
    onEmailRegister: ((String, String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Held with rememberSaveable, so typed text and the mode survive recreation of the screen. The
    // state lives here, not in emailAccountGroup, so it outlives that group leaving composition
    // when isLoggedIn turns true.
    val emailInput = rememberSaveable { mutableStateOf("") }
    val passwordInput = rememberSaveable { mutableStateOf("") }
    // False means sign-in mode. Only the switch-mode link in emailAccountGroup changes it, and it
    // starts as sign-in on first composition.
    val isRegisterMode = rememberSaveable { mutableStateOf(false) }

    // The Scaffold container and the app bar are both black, so the whole screen uses a black
    // background whatever the theme colors are.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.sub_title)) },
                navigationIcon = { BackIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black),
            )
        },
        containerColor = Color.Black,
    ) { padding ->
        Column(
            modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // Exactly one of the two account blocks is shown. Signed out gets the form and the
            // Google button; signed in gets the read-only account details.
            if (!isLoggedIn) {
                SectionHeader(
                    stringResource(R.string.subscription_section_account),
                    color = MaterialTheme.colorScheme.primary,
                )
                SettingsGroup {
                    // Passes both email callbacks through unchanged. If either is null,
                    // emailAccountGroup hides the submit button for that mode.
                    emailAccountGroup(
                        onEmailLogin = onEmailLogin,
                        onEmailRegister = onEmailRegister,
                        emailInput = emailInput,
                        passwordInput = passwordInput,
                        isRegisterMode = isRegisterMode,
                        onGoogleSignIn = onGoogleSignIn,
                    )
                }
            } else {
                // Same header text as the signed-out branch but a fixed green color, so the
                // signed-in state differs only in color here.
                SectionHeader(stringResource(R.string.subscription_section_account), color = Color(0xFF22C55E))
                SettingsGroup {
                    subscribedAccountGroup(
                        tierDisplayName = planName,
                        daysRemaining = trialDaysRemaining,
                        email = email,
                        isSubscribed = isSubscribed,
                    )
                }
            }

            Spacer(Modifier.height(Spacing.lg))

            // The plans header and the plan cards below it appear in both signed-in and signed-out
            // states. Only the trial banner and the manage section depend on isLoggedIn.
            SectionHeader(stringResource(R.string.subscription_section_plans), icon = Icons.Rounded.Star, color = Color(0xFFEAB308))

            // 试用横幅（已登录 + 可试用时）
            if (isTrialAvailable && isLoggedIn) {
                // Shown only when both flags are true. A signed-out user with isTrialAvailable set
                // sees no banner.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF22C55E).copy(alpha = 0.1f),
                ) { trialBanner(onStartTrial) }
            }

            // Cards appear in list order, one per product. An empty list leaves the plans header
            // with nothing under it. Each lambda captures its own product.id, so the card needs no
            // knowledge of ids.
            billingProducts.forEach { product ->
                PlanCard(
                    plan = product.name,
                    price = product.price,
                    features = product.features,
                    isCurrentPlan = product.isCurrent,
                    onPurchase = { onPurchase(product.id) },
                )
            }

            // Manage subscriptions, restore purchases and sign-out are reachable only while signed
            // in.
            if (isLoggedIn) {
                Spacer(Modifier.height(Spacing.lg))
                SettingsGroup { manageSection(onManageSubscriptions, onRestorePurchases, onLogout) }
            }

            Spacer(Modifier.height(Spacing.xxl))
        }
    }
}

/**
 * A single plan tile. isCurrentPlan switches three things together: the tinted accent background,
 * the 2dp accent border and the missing purchase button.
 */
@Composable
private fun PlanCard(
    plan: String,
    price: String,
    features: List<String>,
    isCurrentPlan: Boolean,
    onPurchase: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        shape = RoundedCornerShape(12.dp),
        color = if (isCurrentPlan) AgentTokens.accentStart.copy(alpha = 0.1f)
            else Color(0xFF2C2C2E),
        border = if (isCurrentPlan) BorderStroke(2.dp, AgentTokens.accentStart) else null,
    ) {
        Column(Modifier.padding(Spacing.lg)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(plan, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(price, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(Spacing.sm))
            features.forEach { feature ->
                Row(
                    Modifier.padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Rounded.Check, null, Modifier.size(16.dp), tint = Color(0xFF22C55E))
                    Text(feature, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The current plan gets no button, so its purchase callback can't be fired from its
            // own card.
            if (!isCurrentPlan) {
                Spacer(Modifier.height(Spacing.md))
                Button(
                    onClick = onPurchase,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.sub_purchase_pending)) }
            }
        }
    }
}

/**
 * Email sign-in or registration form (the mode flag picks which callback the button calls), the
 * link that switches modes, and the Google sign-in button. A null callback hides its button.
 */
@Composable
private fun emailAccountGroup(
    onEmailLogin: ((String, String) -> Unit)?,
    onEmailRegister: ((String, String) -> Unit)?,
    emailInput: MutableState<String>,
    passwordInput: MutableState<String>,
    isRegisterMode: MutableState<Boolean>,
    onGoogleSignIn: () -> Unit,
) {
    Column(Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text(
            stringResource(R.string.subscription_sign_in_description),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Both fields write straight into the state hoisted in SubscriptionView, so their text is
        // kept across recompositions and mode switches.
        OutlinedTextField(
            value = emailInput.value,
            onValueChange = { emailInput.value = it },
            label = { Text(stringResource(R.string.subscription_email)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("account-email"),
        )
        OutlinedTextField(
            value = passwordInput.value,
            onValueChange = { passwordInput.value = it },
            label = { Text(stringResource(R.string.subscription_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().testTag("account-password"),
        )
        // The mode picks which callback submits. Example: in sign-in mode with onEmailLogin null,
        // submit is null and no button shows, but the mode link still does. Switching to register
        // mode with onEmailRegister set then shows the create-account button.
        val submit = if (isRegisterMode.value) onEmailRegister else onEmailLogin
        if (submit != null) {
            Button(
                onClick = { submit(emailInput.value.trim(), passwordInput.value) },
                enabled = emailInput.value.isNotBlank() && passwordInput.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("account-submit"),
            ) {
                Text(
                    stringResource(
                        if (isRegisterMode.value) R.string.subscription_create_account else R.string.subscription_sign_in,
                    ),
                )
            }
        }
        // Flipping the mode leaves both typed fields as they are. Only the button label, the
        // chosen callback and this link's own text change.
        TextButton(onClick = { isRegisterMode.value = !isRegisterMode.value }, modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(
                    if (isRegisterMode.value) R.string.subscription_have_account else R.string.subscription_no_account,
                ),
            )
        }
        Text(
            stringResource(R.string.subscription_or),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        // Google sign-in is always offered here, with no check of the email form's state.
        OutlinedButton(onClick = onGoogleSignIn, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.subscription_sign_in_google))
        }
    }
}

/** The signed-in account: email, plan, subscription status and the trial days left, if any. */
@Composable
private fun subscribedAccountGroup(
    tierDisplayName: String,
    daysRemaining: Int?,
    email: String,
    isSubscribed: Boolean,
) {
    // Each row gets a divider before it except the first, so the dividers sit only between rows,
    // including before the optional trial row.
    InfoRow(stringResource(R.string.subscription_email), email)
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    InfoRow(stringResource(R.string.subscription_plan), tierDisplayName)
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    InfoRow(
        stringResource(R.string.subscription_status),
        stringResource(if (isSubscribed) R.string.subscription_status_active else R.string.subscription_status_inactive),
    )
    // Only null hides the trial line. Zero still shows, using the plural form the locale picks for
    // zero.
    if (daysRemaining != null) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // daysRemaining is used both as the plural quantity and as the format argument. For
        // example, 1 selects the locale's singular form and fills in 1, while 5 selects the plural
        // form.
        Text(
            pluralStringResource(R.plurals.subscription_trial_days_remaining, daysRemaining, daysRemaining),
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF22C55E),
            modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.md),
        )
    }
}

/** The trial offer with its start button. */
@Composable
private fun trialBanner(onStartTrial: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(Spacing.lg),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.subscription_trial), fontWeight = FontWeight.SemiBold, color = Color(0xFF22C55E))
        // The test tag lets UI tests find the start-trial button. Clicking it only calls
        // onStartTrial, and the banner itself doesn't hide afterward.
        Button(onClick = onStartTrial, modifier = Modifier.testTag("account-start-trial")) {
            Text(stringResource(R.string.subscription_start_trial))
        }
    }
}

/** Manage subscriptions, restore purchases and sign out. */
@Composable
private fun manageSection(
    onManageSubscriptions: () -> Unit,
    onRestorePurchases: () -> Unit,
    onLogout: () -> Unit,
) {
    // Sign-out is last and uses DestructiveRow, while the two store actions use NavigationRow. A
    // divider separates each pair of rows.
    NavigationRow(title = stringResource(R.string.subscription_manage), onClick = onManageSubscriptions)
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    NavigationRow(title = stringResource(R.string.subscription_restore), onClick = onRestorePurchases)
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    DestructiveRow(title = stringResource(R.string.subscription_sign_out), onClick = onLogout)
}
