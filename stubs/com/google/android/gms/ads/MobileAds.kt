// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the members that
// WMAdMob calls. No ad is fetched; a load with an ad unit id gives a placeholder ad, and the
// callbacks are posted to the main looper, as the SDK does.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
	fun initialize(context: Context, appId: String) {
		Log.i("MobileAds", "initialized with app id $appId")
	}

	fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd {
		return RewardedVideoAd()
	}
}

open class AdListener {
	open fun onAdLoaded() {}
	open fun onAdFailedToLoad(errorCode: Int) {}
	open fun onAdOpened() {}
	open fun onAdClosed() {}
	open fun onAdLeftApplication() {}
}

class AdRequest {
	class Builder {
		fun build(): AdRequest {
			return AdRequest()
		}
	}

	companion object {
		const val ERROR_CODE_INTERNAL_ERROR = 0
		const val ERROR_CODE_INVALID_REQUEST = 1
		const val ERROR_CODE_NETWORK_ERROR = 2
		const val ERROR_CODE_NO_FILL = 3
	}
}

class InterstitialAd(context: Context) {
	var adUnitId: String? = null
	var adListener: AdListener? = null
	var isLoaded = false
		private set

	fun loadAd(request: AdRequest) {
		Handler(Looper.getMainLooper()).post {
			if (adUnitId.isNullOrBlank()) {
				adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST)
			} else {
				isLoaded = true
				adListener?.onAdLoaded()
			}
		}
	}

	fun show() {
		if (!isLoaded) {
			return
		}
		isLoaded = false
		Handler(Looper.getMainLooper()).post {
			adListener?.onAdOpened()
			adListener?.onAdClosed()
		}
	}
}
