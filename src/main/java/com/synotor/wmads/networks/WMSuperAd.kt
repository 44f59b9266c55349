/*
 * Base for ad networks that load and show full-screen ads and rewarded videos by location and
 * follow the activity lifecycle. Subclasses implement the abstract calls. The shared helpers log
 * events under the tag WMAds, reload an ad after a pause, and report a video that failed to open
 * as no reward.
 */
package com.synotor.wmads.networks

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.Log
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate

abstract class WMSuperAd {

	enum class WMAdsLocation { AppId, FullScreenDefault, VideoDefault }

	enum class WMAdsAnalyticsNotifications { Load, Show, Click, Error }

	/**
	 * Must be set before shouldLoadAnother runs with load true; that call reads it with !! and
	 * throws on null.
	 */
	var context: Context? = null

	abstract fun isLoaded(location: WMAdsLocation): Boolean
	abstract fun loadFullScreenAds(context: Context, location: WMAdsLocation): Boolean
	abstract fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate, location: WMAdsLocation): Boolean
	abstract fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate, location: WMAdsLocation): Boolean
	abstract fun checkRewardVideo(location: WMAdsLocation): Boolean
	abstract fun cacheRewardVideo(location: WMAdsLocation)
	abstract fun onCreate(activity: Activity)
	abstract fun onResume(activity: Activity)
	abstract fun onPause(activity: Activity)
	abstract fun onStart(activity: Activity)
	abstract fun onStop(activity: Activity)
	abstract fun onDestroy(activity: Activity)
	abstract fun onBackPressed(): Boolean

	/**
	 * For WMAdMob with Load and a null message, the info line reads "WMAdMob full screen Load:
	 * null".
	 */
	fun sendEvent(notification: WMAdsAnalyticsNotifications, message: String?, isVideo: Boolean) {
		Log.i("WMAds", javaClass.simpleName + (if (isVideo) " video " else " full screen ") + notification + ": " + message)
	}

	fun shouldLoadAnother(location: WMAdsLocation, load: Boolean) {
		if (load) {
			loadFullScreenAds(context!!, location)
		}
	}

	// a retry at once would loop without a pause
	fun loadAnotherAd(location: WMAdsLocation) {
		// Handler() binds to the calling thread's Looper, so this must run on a thread that has
		// one; the reload fires 5000 ms later there.
		Handler().postDelayed({ shouldLoadAnother(location, true) }, 5000)
	}

	fun onVideoError(location: WMAdsLocation, delegate: IWMRewardVideoDelegate) {
		sendEvent(WMAdsAnalyticsNotifications.Error, "Video for $location did not open", true)
		delegate.rewardVideoGiveReward(false)
	}
}
