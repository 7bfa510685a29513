/*
 * Pairs RealPaymentSoundSettingsWorkflow with LoggedInScope as two top-level KClass values, and
 * the JvmName annotation pins the JVM class name so both can be looked up under that exact name.
 */
@file:JvmName("Com_squareup_checkoutflow_settings_paymentsounds_RealPaymentSoundSettingsWorkflowKt")

package anvil.hint.binding.com.squareup.checkoutflow.settings.paymentsounds

import com.squareup.checkoutflow.settings.paymentsounds.RealPaymentSoundSettingsWorkflow
import com.squareup.dagger.LoggedInScope
import kotlin.reflect.KClass

public val com_squareup_checkoutflow_settings_paymentsounds_RealPaymentSoundSettingsWorkflow_reference: KClass<RealPaymentSoundSettingsWorkflow> =
    RealPaymentSoundSettingsWorkflow::class

public val com_squareup_checkoutflow_settings_paymentsounds_RealPaymentSoundSettingsWorkflow_scope: KClass<LoggedInScope> = LoggedInScope::class
