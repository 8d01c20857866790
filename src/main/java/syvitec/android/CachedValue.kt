/*
 * Pairs a value with the instant it was computed and cached.
 */
package syvitec.android

import java.time.Instant

class CachedValue<T>(val stored: Instant, val value: T)
