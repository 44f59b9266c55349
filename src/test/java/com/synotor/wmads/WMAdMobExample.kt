/*
 * Runs the ad wrapper end to end under Robolectric. Ids are set per location, and the network is
 * started and resumed. Then a full-screen ad and a rewarded video are shown with delegates that
 * print each callback. Ad callbacks are posted to the main looper, so each step idles it before
 * the next one relies on the result.
 */
package com.synotor.wmads

import android.app.Activity
import android.os.Looper
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.networks.WMAdMob
import com.synotor.wmads.networks.WMSuperAd.WMAdsLocation
import com.synotor.wmads.utils.WMDictionary
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The example: plays an app that shows a full-screen ad, then a rewarded video.
@RunWith(RobolectricTestRunner::class)
class WMAdMobExample {
	@Test
	fun run() {
		// Sends log output, including the WMAds event lines, to standard output.
		ShadowLog.stream = System.out
		val looper = shadowOf(Looper.getMainLooper())
		val controller = Robolectric.buildActivity(Activity::class.java).setup()
		val activity = controller.get()
		val keys = WMDictionary()
		// Value comes first and location key second.
		keys.addObjectForKey("example-app-id", WMAdsLocation.AppId)
		keys.addObjectForKey("example-full-screen-id", WMAdsLocation.FullScreenDefault)
		keys.addObjectForKey("example-video-id", WMAdsLocation.VideoDefault)
		val ads = WMAdMob.startFullScreenNetwork(activity.application, keys)
		// With a video id set, resuming starts loading the rewarded video; the idle below
		// completes that load too.
		ads.onResume(activity)

		ads.loadFullScreenAds(activity, WMAdsLocation.FullScreenDefault)
		// Runs the posted load callbacks so both ads are ready; showing before that returns false.
		looper.idle()
		ads.showFullScreenAdsWithDelegate(object : IWMFullScreenAdDelegate {
			override fun adDidShow() = println("adDidShow")
			override fun adDidHide() = println("adDidHide")
		}, WMAdsLocation.FullScreenDefault)
		looper.idle()

		ads.showRewardVideoWithDelegate(object : IWMRewardVideoDelegate {
			override fun onWillDisplayRewardVideo() = println("onWillDisplayRewardVideo")
			override fun videoDidHide() = println("videoDidHide")
			override fun rewardVideoGiveReward(didReward: Boolean) = println("rewardVideoGiveReward($didReward)")
		}, WMAdsLocation.VideoDefault)
		looper.idle()

		controller.pause()
		ads.onPause(activity)
		controller.destroy()
		ads.onDestroy(activity)
	}
}
