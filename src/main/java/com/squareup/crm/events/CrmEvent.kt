package com.squareup.crm.events

import com.squareup.analytics.AnalyticsEvent
import com.squareup.analytics.RegisterActionName

/** A customer directory action, as an analytics event. */
data class CrmEvent(val action: RegisterActionName) : AnalyticsEvent
