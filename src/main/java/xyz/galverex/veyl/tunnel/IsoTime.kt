/*
 * ISO-8601 UTC timestamps with milliseconds, e.g. 2026-08-01T00:00:00.000Z. Stamps are compared as
 * strings, so the width is fixed. SimpleDateFormat rather than java.time, which needs API 26.
 */
package xyz.galverex.veyl.tunnel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun isoNow(): String = isoFrom(System.currentTimeMillis())

fun isoFrom(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(millis))
