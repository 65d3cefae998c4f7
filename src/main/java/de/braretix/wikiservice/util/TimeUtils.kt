/*
 * Extension properties that turn Long and Int counts into java.time.Duration values; for example,
 * 5.minutes equals Duration.ofMinutes(5). Each Int form widens to Long and delegates to the Long
 * form.
 */
package de.braretix.wikiservice.util

import java.time.Duration

inline val Long.milliseconds: Duration get() = Duration.ofMillis(this)
inline val Int.milliseconds: Duration get() = this.toLong().milliseconds

inline val Long.seconds: Duration get() = Duration.ofSeconds(this)
inline val Int.seconds: Duration get() = this.toLong().seconds

inline val Long.minutes: Duration get() = Duration.ofMinutes(this)
inline val Int.minutes: Duration get() = this.toLong().minutes

inline val Long.hours: Duration get() = Duration.ofHours(this)
inline val Int.hours: Duration get() = this.toLong().hours

/**
 * Duration.ofDays counts each day as exactly 24 hours.
 */
inline val Long.days: Duration get() = Duration.ofDays(this)
inline val Int.days: Duration get() = this.toLong().days
