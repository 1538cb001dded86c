package com.dalvoza.androidsdk.core.delegates

/**
 * Base of the core module's delegates.
 */
abstract class DSMBaseDelegate
