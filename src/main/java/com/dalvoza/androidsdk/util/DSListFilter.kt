package com.dalvoza.androidsdk.util

/**
 * A page of a cached list: count items from startPosition.
 */
class DSListFilter(val startPosition: Int, val count: Int)
