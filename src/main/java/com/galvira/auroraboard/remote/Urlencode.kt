/*
 * Builds one form-encoded key=value pair with UTF-8 percent-encoding on both sides; the Int,
 * Boolean and Date overloads first turn the value into a string and defer to the String version.
 */
package com.galvira.auroraboard.remote

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

@Throws(UnsupportedEncodingException::class)
fun urlencode(key: String, value: String): String {
    // URLEncoder uses form encoding, so a space becomes '+': ("a b", "x") yields "a+b=x".
    return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
}

@Throws(UnsupportedEncodingException::class)
fun urlencode(key: String, value: Int): String {
    return urlencode(key, value.toString())
}

@Throws(UnsupportedEncodingException::class)
fun urlencode(key: String, value: Boolean): String {
    // Booleans are sent as digits, so ("flag", true) encodes as "flag=1".
    return urlencode(key, if (value) "1" else "0")
}

@Throws(UnsupportedEncodingException::class)
fun urlencode(key: String, value: Date): String {
    // S counts milliseconds, so 123 ms prints as ".123000"; the default time zone applies.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'")
    return urlencode(key, dateFormat.format(value))
}
