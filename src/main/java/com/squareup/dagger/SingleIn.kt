package com.squareup.dagger

import javax.inject.Scope
import kotlin.reflect.KClass

/** One instance in the given scope, such as [AppScope] or [ActivityScope]. */
@Scope
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class SingleIn(val value: KClass<*>)

/** The process-wide scope. */
abstract class AppScope private constructor()

/** The scope of the payment UI's container activity. */
abstract class ActivityScope private constructor()
