/*
 * Callbacks for a rewarded video's display, hiding and reward outcome.
 */
package com.synotor.wmads.interfaces

interface IWMRewardVideoDelegate {
	fun onWillDisplayRewardVideo()
	fun videoDidHide()
	fun rewardVideoGiveReward(didReward: Boolean)
}
