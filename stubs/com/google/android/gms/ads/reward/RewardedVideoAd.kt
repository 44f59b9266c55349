// Stand-in for the rewarded video of the Google Mobile Ads SDK (an ad service, not rebuilt
// here): the members that WMAdMob calls, with callbacks posted to the main looper.
package com.google.android.gms.ads.reward

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

class RewardItem

interface RewardedVideoAdListener {
	fun onRewardedVideoAdLoaded()
	fun onRewardedVideoAdOpened()
	fun onRewardedVideoStarted()
	fun onRewardedVideoAdClosed()
	fun onRewarded(rewardItem: RewardItem)
	fun onRewardedVideoAdLeftApplication()
	fun onRewardedVideoCompleted()
	fun onRewardedVideoAdFailedToLoad(errorCode: Int)
}

class RewardedVideoAd {
	var rewardedVideoAdListener: RewardedVideoAdListener? = null
	var isLoaded = false
		private set
	private var _isPaused = false
	private var _isDestroyed = false

	fun loadAd(adUnitId: String, request: AdRequest) {
		// a destroyed video loads nothing
		if (_isDestroyed) {
			return
		}
		Handler(Looper.getMainLooper()).post {
			if (adUnitId.isBlank()) {
				rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST)
			} else {
				isLoaded = true
				rewardedVideoAdListener?.onRewardedVideoAdLoaded()
			}
		}
	}

	fun show() {
		if (!isLoaded || _isPaused) {
			return
		}
		isLoaded = false
		Handler(Looper.getMainLooper()).post {
			val listener = rewardedVideoAdListener ?: return@post
			listener.onRewardedVideoAdOpened()
			listener.onRewardedVideoStarted()
			listener.onRewardedVideoCompleted()
			listener.onRewarded(RewardItem())
			listener.onRewardedVideoAdClosed()
		}
	}

	fun resume(context: Context) {
		_isPaused = false
	}

	fun pause(context: Context) {
		_isPaused = true
	}

	fun destroy(context: Context) {
		isLoaded = false
		_isDestroyed = true
	}
}
