// Stand-in for the settings of the signed-in merchant's account, which come from a server this
// project cannot reach.
package server

import com.squareup.CountryCode
import com.squareup.user.MerchantCountryCodeProvider

class AccountSettings : MerchantCountryCodeProvider {
  override val countryCode = CountryCode.US
}
