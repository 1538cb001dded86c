/*
 * Pairs a ResourceStatus with nullable data of type T and a nullable error of type W.
 */
package com.dalvoza.androidsdk.ui.livedata

data class LiveDataWrapper<T, W>(
    val status: ResourceStatus,
    val data: T?,
    val exception: W?
)
