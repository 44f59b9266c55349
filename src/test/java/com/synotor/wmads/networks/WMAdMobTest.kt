/*
 * Robolectric tests that drive WMAdMob through its public calls. They check three things: return
 * values, delegate callbacks recorded in _calls, and event words parsed from WMAds log lines.
 * Every test starts through start, which resets the singleton by reflection. Tests idle the main
 * looper, sometimes for whole seconds, to deliver posted ad callbacks and delayed reloads.
 */
package com.synotor.wmads.networks

import android.app.Activity
import android.os.Looper
import com.google.android.gms.ads.InterstitialAd
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.networks.WMSuperAd.WMAdsLocation.*
import com.synotor.wmads.utils.WMDictionary
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WMAdMobTest {
	private val _app = RuntimeEnvironment.getApplication()
	private val _activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	/**
	 * Records callbacks in order; JUnit builds a new instance per test, so it starts empty.
	 */
	private val _calls = mutableListOf<String>()
	private val _fullScreenDelegate = object : IWMFullScreenAdDelegate {
		override fun adDidShow() { _calls += "adDidShow" }
		override fun adDidHide() { _calls += "adDidHide" }
	}
	private val _videoDelegate = object : IWMRewardVideoDelegate {
		override fun onWillDisplayRewardVideo() { _calls += "onWillDisplayRewardVideo" }
		override fun videoDidHide() { _calls += "videoDidHide" }
		override fun rewardVideoGiveReward(didReward: Boolean) { _calls += "reward $didReward" }
	}

	private fun field(name: String) =
		WMAdMob::class.java.getDeclaredField(name).apply { isAccessible = true }

	private fun start(fullScreenId: String = "full", videoId: String? = null): WMAdMob {
		// Clears the static _instance so startFullScreenNetwork builds a new network instead of
		// returning the earlier one; the null receiver works only because the field is static.
		field("_instance").set(null, null)
		val keys = WMDictionary()
		keys.addObjectForKey("app", AppId)
		keys.addObjectForKey(fullScreenId, FullScreenDefault)
		keys.addObjectForKey(videoId, VideoDefault)
		return WMAdMob.startFullScreenNetwork(_app, keys)
	}

	private fun startWithReadyVideo(): WMAdMob {
		val ad = start(videoId = "video")
		ad.onResume(_activity)
		idle()
		return ad
	}

	// the event of each WMAds line
	private fun events() = ShadowLog.getLogsForTag("WMAds").map { it.msg.substringBefore(':').substringAfterLast(' ') }

	/**
	 * Moves the looper clock ahead and runs every task due by then; zero runs only what is already
	 * due, while five reaches tasks posted 5000 ms ahead.
	 */
	private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

	/**
	 * Empties the shared log so tag lookups see only this test's lines.
	 */
	@Before
	fun clearLog() = ShadowLog.clear()

	/**
	 * A second start returns the same object even with an empty dictionary, MobileAds initializes
	 * once with app id app, and a directly constructed instance refuses to load.
	 */
	@Test
	fun startReturnsTheOneInstanceAndOnlyItLoads() {
		val ad = start()
		assertSame(ad, WMAdMob.startFullScreenNetwork(_app, WMDictionary()))
		assertEquals("initialized with app id app", ShadowLog.getLogsForTag("MobileAds").single().msg)
		assertFalse(WMAdMob().loadFullScreenAds(_app, FullScreenDefault))
	}

	/**
	 * Two loads before idling log one Load, so a pending load is not repeated; firing the stored
	 * interstitial's leave-application callback logs Click.
	 */
	@Test
	fun loadUsesTheDefaultIdLoadsAPendingAdOnceAndReportsAClick() {
		val ad = start()
		assertTrue(ad.loadFullScreenAds(_app, VideoDefault))
		assertTrue(ad.loadFullScreenAds(_app, VideoDefault))
		idle()
		assertTrue(ad.isLoaded(VideoDefault))
		assertEquals("WMAdMob full screen Load: null", ShadowLog.getLogsForTag("WMAds").single().msg)
		val ads = field("_interstitialsForLocations").get(ad) as WMDictionary
		(ads.getObjectforKey(VideoDefault) as InterstitialAd).adListener!!.onAdLeftApplication()
		assertEquals("Click", events().last())
	}

	@Test
	fun showTellsTheDelegateThenLoadsTheNext() {
		val ad = start()
		assertFalse(ad.showFullScreenAdsWithDelegate(_fullScreenDelegate, FullScreenDefault))
		ad.loadFullScreenAds(_app, FullScreenDefault)
		idle()
		assertTrue(ad.showFullScreenAdsWithDelegate(_fullScreenDelegate, FullScreenDefault))
		idle()
		assertEquals(listOf("adDidShow", "adDidHide"), _calls)
		// events() keeps the word before the colon, so "WMAdMob full screen Load: null" yields
		// Load; the second Load comes from the reload after the close.
		assertEquals(listOf("Load", "Show", "Load"), events())
		assertTrue(ad.isLoaded(FullScreenDefault))
	}

	/**
	 * An empty id fails as an invalid request. At four seconds only the first error exists; the
	 * retry fires five seconds after the failure, giving Load, Error, Load, Error.
	 */
	@Test
	fun failedLoadNamesTheCauseAndRetriesAfterTheDelay() {
		val ad = start(fullScreenId = "")
		ad.loadFullScreenAds(_app, FullScreenDefault)
		idle(4)
		assertEquals("WMAdMob full screen Error: The ad request was invalid; for instance, the ad unit ID was incorrect",
			ShadowLog.getLogsForTag("WMAds").last().msg)
		idle(1)
		assertEquals(listOf("Load", "Error", "Load", "Error"), events())
	}

	/**
	 * Without a video key resume logs nothing; with one, a check before idling is false and logs
	 * No Ads, then turns true once the load runs.
	 */
	@Test
	fun resumeReadiesTheVideoOnlyWithAKey() {
		start().onResume(_activity)
		assertEquals(listOf<String>(), events())
		val ad = start(videoId = "video")
		ad.onResume(_activity)
		assertFalse(ad.checkRewardVideo(VideoDefault))
		assertEquals("WMAdMob video Error: No Ads", ShadowLog.getLogsForTag("WMAds").last().msg)
		idle()
		assertTrue(ad.checkRewardVideo(VideoDefault))
	}

	@Test
	fun videoRewardsThenHidesAndCachesAgain() {
		val ad = startWithReadyVideo()
		assertTrue(ad.showRewardVideoWithDelegate(_videoDelegate, VideoDefault))
		idle(5)
		assertEquals(listOf("onWillDisplayRewardVideo", "reward true", "videoDidHide"), _calls)
		ad.cacheRewardVideo(VideoDefault)
		idle()
		assertTrue(ad.checkRewardVideo(VideoDefault))
		// a failed load ends, so the next cache asks again
		val failing = start(videoId = "")
		failing.onResume(_activity)
		idle()
		failing.cacheRewardVideo(VideoDefault)
		idle()
		assertEquals(2, ShadowLog.getLogsForTag("WMAds").count { it.msg == "WMAdMob video Error: Fail" })
	}

	/**
	 * While paused the video never opens, yet show returns true; five seconds later the delegate
	 * gets reward false and Error is logged. After destroy the check is false, and resume plus
	 * idle readies a video that shows again.
	 */
	@Test
	fun lifecycleReachesTheVideoAndAnUnopenedVideoFails() {
		val ad = startWithReadyVideo()
		ad.onPause(_activity)
		assertTrue(ad.showRewardVideoWithDelegate(_videoDelegate, VideoDefault))
		idle(5)
		assertEquals(listOf("reward false"), _calls)
		assertEquals("Error", events().last())
		ad.onDestroy(_activity)
		assertFalse(ad.checkRewardVideo(VideoDefault))
		ad.cacheRewardVideo(VideoDefault)
		ad.onResume(_activity)
		idle()
		assertTrue(ad.showRewardVideoWithDelegate(_videoDelegate, VideoDefault))
		idle()
		assertEquals("videoDidHide", _calls.last())
		assertFalse(ad.onBackPressed())
	}
}
