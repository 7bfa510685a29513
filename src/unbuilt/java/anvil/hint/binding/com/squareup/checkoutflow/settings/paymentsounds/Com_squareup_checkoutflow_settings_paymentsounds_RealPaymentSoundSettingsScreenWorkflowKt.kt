/*
 * Exposes RealPaymentSoundSettingsScreenWorkflow and LoggedInScope as two top-level KClass values
 * under a fixed JVM class name, so code that reads this class by that name finds the workflow
 * paired with its scope.
 */
@file:JvmName("Com_squareup_checkoutflow_settings_paymentsounds_RealPaymentSoundSettingsScreenWorkflowKt")

package anvil.hint.binding.com.squareup.checkoutflow.settings.paymentsounds

import com.squareup.checkoutflow.settings.paymentsounds.RealPaymentSoundSettingsScreenWorkflow
import com.squareup.dagger.LoggedInScope
import kotlin.reflect.KClass

public val com_squareup_checkoutflow_settings_paymentsounds_RealPaymentSoundSettingsScreenWorkflow_reference: KClass<RealPaymentSoundSettingsScreenWorkflow> = RealPaymentSoundSettingsScreenWorkflow::class

public val com_squareup_checkoutflow_settings_paymentsounds_RealPaymentSoundSettingsScreenWorkflow_scope: KClass<LoggedInScope> = LoggedInScope::class
