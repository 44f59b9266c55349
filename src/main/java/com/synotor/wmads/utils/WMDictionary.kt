/*
 * Thin HashMap wrapper: null keys allowed, missing keys read null, re-adding replaces.
 */
package com.synotor.wmads.utils

import java.util.HashMap

class WMDictionary {
	private val _map = HashMap<Any?, Any?>()

	fun getObjectforKey(key: Any?): Any? {
		return _map[key]
	}

	fun addObjectForKey(obj: Any?, key: Any?) {
		_map[key] = obj
	}

	fun removeKey(key: Any?) {
		_map.remove(key)
	}
}
