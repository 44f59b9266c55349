/*
 * Callbacks told when a full-screen ad is shown and hidden.
 */
package com.synotor.wmads.interfaces

interface IWMFullScreenAdDelegate {
	fun adDidShow()
	fun adDidHide()
}
