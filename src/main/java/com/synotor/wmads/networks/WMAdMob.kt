/*
 * Wraps the AdMob SDK as a WMSuperAd network for interstitial and rewarded-video ads keyed by
 * WMAdsLocation. The single instance made by startFullScreenNetwork holds the location-to-ad-unit
 * map. loadFullScreenAds builds one InterstitialAd per location into _interstitialsForLocations,
 * and _didShowAdList records whether that ad has been used; AdMobAdListener clears both when the
 * ad closes or fails. Rewarded video uses one SDK instance stored under VideoDefault. The activity
 * lifecycle callbacks create it lazily, cacheRewardVideo loads it, and this class's listener
 * methods report to the IWMRewardVideoDelegate. startFullScreenNetwork must run first, because the
 * key lookups and lifecycle callbacks dereference _interstitialKeys with !!.
 */
package com.synotor.wmads.networks

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.utils.WMDictionary
import java.util.HashMap

class WMAdMob : WMSuperAd(), RewardedVideoAdListener {

	companion object {
		private var _instance: WMAdMob? = null

		@SuppressLint("MissingPermission")
		fun startFullScreenNetwork(app: Application, locationsAndKeys: WMDictionary) : WMAdMob {
			// Only the first call builds and initializes the instance; later calls return it and
			// ignore their arguments.
			if (_instance == null) {
				_instance = WMAdMob()
				_instance!!.context = app
				_instance!!._interstitialKeys = locationsAndKeys
				// The AppId entry must be a String, or this cast throws.
				MobileAds.initialize(app, locationsAndKeys.getObjectforKey(WMSuperAd.WMAdsLocation.AppId) as String)
			}
			return _instance!!
		}
	}

	private var _hideDelegate: IWMFullScreenAdDelegate? = null
	private var _videoDelegate: IWMRewardVideoDelegate? = null
	private var _interstitialKeys: WMDictionary? = null

	/**
	 * Per location, false while a requested ad is unshown, and true once it was shown, closed or
	 * failed.
	 */
	private val _didShowAdList = WMDictionary()
	/**
	 * Holds an InterstitialAd per full-screen location and a RewardedVideoAd under VideoDefault;
	 * the casts below rely on this split.
	 */
	private val _interstitialsForLocations = WMDictionary()

	/**
	 * Set when a video is shown and cleared by onRewardedVideoAdOpened or by the 5-second timer,
	 * whichever comes first.
	 */
	private var _isWaitingForVideo = false
	private val _isLoading = HashMap<String,Boolean>()


	/**
	 * One listener per interstitial, so each callback knows which location's entries to update.
	 */
	private inner class AdMobAdListener : AdListener() {
		var location: WMAdsLocation? = null

		override fun onAdClosed() {
			// Dropping the ad makes the next loadFullScreenAds build a fresh one instead of
			// returning early.
			_interstitialsForLocations.removeKey(location)
			_didShowAdList.addObjectForKey(true, location)
			if (_hideDelegate != null) {
				_hideDelegate!!.adDidHide()
				_hideDelegate = null
			}
			shouldLoadAnother(location!!, true)
		}

		override fun onAdFailedToLoad(errorCode: Int) {
			_interstitialsForLocations.removeKey(location)
			_didShowAdList.addObjectForKey(true, location)

			var errorMessage: String? = null
			when (errorCode) {
				AdRequest.ERROR_CODE_INTERNAL_ERROR -> errorMessage = "Something happened internally; for instance, an invalid response was received from the ad server"
				AdRequest.ERROR_CODE_INVALID_REQUEST -> errorMessage = "The ad request was invalid; for instance, the ad unit ID was incorrect"
				AdRequest.ERROR_CODE_NETWORK_ERROR -> errorMessage = "The ad request was unsuccessful due to network connectivity"
				AdRequest.ERROR_CODE_NO_FILL -> errorMessage = "The ad request was successful, but no ad was returned due to lack of ad inventory"
				else -> errorMessage = "Something happened internally; for instance, an invalid response was received from the ad server"
			}
			// Interstitial events pass false as the third argument, while the video paths pass
			// true.
			sendEvent(WMAdsAnalyticsNotifications.Error, errorMessage, false)
			loadAnotherAd(location!!)
		}

		override fun onAdLeftApplication() {
			sendEvent(WMAdsAnalyticsNotifications.Click, null, false)
		}

		override fun onAdOpened() {
			if (_hideDelegate != null) {
				_hideDelegate!!.adDidShow()
			}
		}

		override fun onAdLoaded() {}
	}

	override fun isLoaded(location: WMAdsLocation): Boolean {
		val ad = _interstitialsForLocations.getObjectforKey(location) as InterstitialAd?
		return ad != null && ad.isLoaded
	}

	@SuppressLint("MissingPermission")
	override fun loadFullScreenAds(context: Context, location: WMAdsLocation): Boolean {
		if (_interstitialKeys == null) {
			return false
		}
		val tempAd = _interstitialsForLocations.getObjectforKey(location) as InterstitialAd?

		// an ad for this location is already pending and has not been shown yet
		if (null != tempAd &&
			!(_didShowAdList.getObjectforKey(location) as Boolean)) {
			return true
		}

		// Reached when no ad exists or the stored one was already used, and the new ad replaces
		// it.
		val interstitial = InterstitialAd(context)
		interstitial.adUnitId = getIdForLocation(location)

		// Set before storing the ad, so a repeat call sees a pending unshown ad and returns true
		// without a second request.
		_didShowAdList.addObjectForKey(false, location)
		val listener = AdMobAdListener()
		listener.location = location
		interstitial.adListener = listener
		_interstitialsForLocations.addObjectForKey(interstitial, location)

		val  adRequest = AdRequest.Builder().build()
		interstitial.loadAd(adRequest)
		// Load is reported when the request starts, not when the ad arrives.
		sendEvent(WMAdsAnalyticsNotifications.Load, null, false)
		return true
	}

	override fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation): Boolean {

		if (_interstitialKeys == null || _interstitialsForLocations.getObjectforKey(location) == null) {
			return false
		}

		val ad = _interstitialsForLocations.getObjectforKey(location) as InterstitialAd
		// An ad that is still loading gives false with no event, so the caller can try again
		// later.
		if (ad.isLoaded) {
			try {
				// The delegate is stored before show() so onAdOpened and onAdClosed can reach it.
				_hideDelegate = delegate
				ad.show()
				sendEvent(WMAdsAnalyticsNotifications.Show, null, false)
				// Marks the ad used, so the next loadFullScreenAds replaces it even before
				// onAdClosed runs.
				_didShowAdList.addObjectForKey(true, location)
				return true
			} catch (e: Exception) {
				e.printStackTrace()
				sendEvent(WMAdsAnalyticsNotifications.Error, null, false)
			}

		}
		return false
	}

	/**
	 * A location without its own key falls back to FullScreenDefault; if that is missing too, the
	 * cast to String throws.
	 */
	private fun getIdForLocation(location: WMAdsLocation): String {
		var locationId: String? = _interstitialKeys!!.getObjectforKey(location) as String?

		//if cannot find location id - use the default full screen id
		if (locationId == null) {
			locationId = _interstitialKeys!!.getObjectforKey(WMAdsLocation.FullScreenDefault) as String
		}
		return locationId
	}


	/**
	 * Acts only when a VideoDefault key is configured and no instance is stored yet, then starts
	 * the first load.
	 */
	private fun initRewardVideo(activity: Activity) {
		if (_interstitialKeys!!.getObjectforKey(WMAdsLocation.VideoDefault) != null
			&& _interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) == null) {


			val videoAd = MobileAds.getRewardedVideoAdInstance(activity)
			videoAd.rewardedVideoAdListener = this
			_interstitialsForLocations.addObjectForKey(videoAd, WMAdsLocation.VideoDefault)
			cacheRewardVideo(WMAdsLocation.VideoDefault)
		}
	}

	override fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation): Boolean {

		// Returns false when no video is stored, when it has not loaded, or when the stored object
		// is not a RewardedVideoAd (the cast exception is caught).
		if (_interstitialsForLocations.getObjectforKey(location) != null) {
			try {
				val videoAd = _interstitialsForLocations.getObjectforKey(location) as RewardedVideoAd
				if (videoAd.isLoaded) {
					sendEvent(WMAdsAnalyticsNotifications.Show, null, true)
					_videoDelegate = delegate
					_isWaitingForVideo = true
					videoAd.show()

					// report an error if the video has not opened within 5 seconds
					val handler = Handler()
					// Handler() binds to the calling thread's Looper, so this must run on such a
					// thread; after 5000 ms, if the video never opened, onVideoError gets the same
					// location and delegate.
					handler.postDelayed({
						try {
							if (_isWaitingForVideo) {
								_isWaitingForVideo = false
								onVideoError(location, delegate)
							}
						} catch (e: Exception) {
							e.printStackTrace()
						}
					}, 5000)

					return true
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}

		}
		return false
	}

	/**
	 * An existing but unloaded video sends a "No Ads" error before returning false, while a
	 * missing one returns false silently.
	 */
	override fun checkRewardVideo(location: WMAdsLocation): Boolean {
		if (_interstitialsForLocations.getObjectforKey(location) != null) {
			try {
				val videoAd = _interstitialsForLocations.getObjectforKey(location) as RewardedVideoAd

				if (videoAd.isLoaded) {
					return true
				}

				sendEvent(WMAdsAnalyticsNotifications.Error, "No Ads", true)
			} catch (e: Exception) {
				e.printStackTrace()
			}

		}
		return false
	}

	override fun cacheRewardVideo(location: WMAdsLocation) {
		// In-flight guard keyed by the ad unit id string, so locations that share one id also
		// share one flag. It is cleared when the load ends or the video is destroyed, and only for VideoDefault.
		val isLoading = _isLoading[getZoneIdForLocation(location)]
		// Loads only when the video is not ready, an instance exists and no load is in flight; the
		// checkRewardVideo call can itself send a "No Ads" event.
		if (!checkRewardVideo(location) && _interstitialsForLocations.getObjectforKey(location) != null && (isLoading == null || !isLoading)) {
			try {
				_isLoading[getZoneIdForLocation(location)] = true
				val videoAd = _interstitialsForLocations.getObjectforKey(location) as RewardedVideoAd
				videoAd.loadAd(getIdForLocation(location), AdRequest.Builder().build())
			} catch (e: Exception) {
				e.printStackTrace()
			}

		}
	}

	/**
	 * Converts the location's configured entry to a string; the !! throws when the location has no
	 * entry.
	 */
	private fun getZoneIdForLocation(location: WMAdsLocation): String {
		return "" + _interstitialKeys!!.getObjectforKey(location)!!
	}

	override fun onCreate(activity: Activity) {}

	/**
	 * Returns early when video is not configured; otherwise it creates the instance if needed and
	 * forwards resume to it.
	 */
	override fun onResume(activity: Activity) {
		if (_interstitialKeys!!.getObjectforKey(WMAdsLocation.VideoDefault) == null) {
			return
		}

		if (_interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) == null) {
			initRewardVideo(activity)
		}

		// initRewardVideo has just stored an instance if none existed, so this cast finds one.
		val videoAd = _interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) as RewardedVideoAd
		videoAd.resume(activity)
	}

	/**
	 * Mirrors onResume, but forwards pause.
	 */
	override fun onPause(activity: Activity) {
		if (_interstitialKeys!!.getObjectforKey(WMAdsLocation.VideoDefault) == null) {
			return
		}

		if (_interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) == null) {
			initRewardVideo(activity)
		}

		val videoAd = _interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) as RewardedVideoAd
		videoAd.pause(activity)
	}

	override fun onStart(activity: Activity) {}

	override fun onStop(activity: Activity) {}

	override fun onDestroy(activity: Activity) {
		if (_interstitialKeys!!.getObjectforKey(WMAdsLocation.VideoDefault) == null) {
			return
		}

		if (_interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) == null) {
			initRewardVideo(activity)
		}

		val videoAd = _interstitialsForLocations.getObjectforKey(WMAdsLocation.VideoDefault) as RewardedVideoAd
		videoAd.destroy(activity)
		// a destroyed video is dropped, so the next onResume creates and loads a new one
		_interstitialsForLocations.removeKey(WMAdsLocation.VideoDefault)
		// Clears the in-flight flag so the next instance can start loading.
		_isLoading[getZoneIdForLocation(WMAdsLocation.VideoDefault)] = false
	}

	override fun onBackPressed(): Boolean {
		return false
	}

	override fun onRewardedVideoAdLoaded() {
		// Reads through _instance, which is this object when it was created by
		// startFullScreenNetwork.
		_instance!!._isLoading[_instance!!.getZoneIdForLocation(WMAdsLocation.VideoDefault)] = false

	}

	override fun onRewardedVideoAdOpened() {
		// Clearing the flag stops the pending 5-second timer from reporting an error.
		_isWaitingForVideo = false
	}

	override fun onRewardedVideoStarted() {
		if (_videoDelegate != null) {
			_videoDelegate!!.onWillDisplayRewardVideo()
		}
	}

	override fun onRewardedVideoAdClosed() {
		if (_videoDelegate != null) {
			_videoDelegate!!.videoDidHide()
			// The delegate is dropped after hiding so later callbacks do not reach it.
			_videoDelegate = null
		}
	}

	override fun onRewarded(rewardItem: RewardItem) {
		if (_videoDelegate != null) {
			// The reward is reported as soon as it is earned, which can be before the close
			// callback.
			_videoDelegate!!.rewardVideoGiveReward(true)
		}
	}

	override fun onRewardedVideoAdLeftApplication() {

	}

	override fun onRewardedVideoCompleted() {}

	override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
		// The last argument is true only when no delegate is waiting, that is, when a background
		// cache load failed.
		sendEvent(WMAdsAnalyticsNotifications.Error, "Fail", _videoDelegate == null)
		_isLoading[getZoneIdForLocation(WMAdsLocation.VideoDefault)] = false
		if (_videoDelegate != null) {
			_videoDelegate = null
		}
	}
}
