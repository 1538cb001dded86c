package com.dalvoza.androidsdk.core.util

/**
 * Marks code that coverage reports leave out.
 */
@Retention(AnnotationRetention.BINARY)
annotation class Generated
