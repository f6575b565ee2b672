/*
 * Formats and parses time stamps in one shared pattern and computes MD5 hex digests. Each
 * formatting call first sets the shared date field to the current time, and getTimeDifference
 * overwrites it with the parsed stored time. The field therefore holds whatever the most recent
 * call set. Both SimpleDateFormat instances are shared by every caller of the companion.
 */
package com.meltevia.loadcell.Utils

import android.content.Context
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date

class CommonUtil {
    companion object {
        var date= Date()
        /**
         * getTimeDifference parses stored strings with this same pattern, so those strings must
         * have been written with it, for example by getTimeStampinString.
         */
        private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
        private val timeFormatter = SimpleDateFormat("HH:mm:ss:SSS")

        /**
         * Returns the milliseconds from the time stored under key to now, or 0 when the stored
         * string is empty or does not parse. For a stored 10:00:00:000 and a current 10:00:05:250
         * it returns 5250; a stored time later than now gives a negative value.
         */
        fun getTimeDifference(context: Context, key: String): Long {
            var timeDiff: Long = 0
            try {
                val sp = SharedPreferenceHelper("Load_cell_data", context)

                if (sp.getString(key).length > 0) {
                    date = formatter.parse(sp.getString(key))
                    val currentTime = Date()
                    timeDiff = -date.getTime() + currentTime.getTime()

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return timeDiff
        }

        fun getTimeStampinString(): String {
            date = Date()
            return formatter.format(date)
        }
        fun getTimeStampwithHyphen(): String {
            date = Date()
            var tmTime = formatter.format(date)
            // Colons and the space both become hyphens, so the text follows
            // yyyy-MM-dd-HH-mm-ss-SSS and contains neither character.
            return tmTime.toString().replace(":", "-").replace(" ","-")
        }

        fun getCurrentTimeWithoutColon(): String {
            date = Date()
            val tmTime = timeFormatter.format(date)

            // Removing the colons leaves nine digits, so 09:05:07:042 becomes 090507042.
            return tmTime.toString().replace(":", "")
        }

        /**
         * Hashes the UTF-8 bytes of s and returns 32 lowercase hex characters, or an empty string
         * when MD5 is unavailable.
         */
        fun md5(s: String): String {
            try {
                val digest = MessageDigest.getInstance("MD5")
                digest.update(s.toByteArray())
                val messageDigest = digest.digest()

                // Create Hex String
                val hexString = StringBuffer()
                for (aMessageDigest in messageDigest) {
                    // The mask turns the signed byte into 0..255, so -1 becomes "ff"; two digits
                    // each, so 10 becomes "0a".
                    var h = String.format("%02x", 0xFF and aMessageDigest.toInt())
                    hexString.append(h)
                }
                return hexString.toString()

            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            return ""
        }
    }
}
