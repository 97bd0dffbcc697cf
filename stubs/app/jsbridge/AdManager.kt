// Stand-in for the ad service, which is not rebuilt here: there is no ad network, so hasAd() is false,
// showAd answers at once that no ad was shown, and showConsent has nothing to ask.
package app.jsbridge

import android.app.Activity

class AdManager {
    enum class Result(val value: String) { NOT_SHOWN("not_shown") }

    fun hasAd(): Boolean = false

    fun showAd(callback: (Result) -> Unit) = callback(Result.NOT_SHOWN)

    fun showConsent(activity: Activity?) {}
}
