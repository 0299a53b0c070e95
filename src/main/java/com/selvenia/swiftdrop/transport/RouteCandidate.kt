/*
 * Pairs a candidate value with its mid and mline index.
 */
package com.selvenia.swiftdrop.transport

data class RouteCandidate(val mid: String, val mline: Int, val value: String)
