package com.squareup.buyer.language

import android.content.Context
import com.squareup.locale.LocaleOverrideFactory
import com.squareup.util.Res
import io.reactivex.Observable

/** The language of the screens the buyer sees, and a context in it. */
class BuyerLocaleOverride(val localeContext: Context) {
  fun localeOverrideFactory(): Observable<LocaleOverrideFactory> =
    Observable.just(LocaleOverrideFactory(Res(localeContext.resources)))
}
