/*
 * Computes MD5 digests as lowercase hexadecimal strings, either of a string's UTF-8 bytes or of a
 * file's contents read in 4096-byte chunks. Both paths end in toHex, and both return an empty
 * string instead of throwing when hashing or reading fails.
 */
package com.syretor.android.framework.util2

import java.io.FileInputStream
import java.security.MessageDigest

/**
 * 運行期輕量 MD5 計算工具。
 */
object Md5Hasher {
    private val HEX_DIGITS =
        charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

    @JvmStatic
    fun hashString(value: String): String {
        return toHex(digest(value.toByteArray(Charsets.UTF_8)))
    }

    @JvmStatic
    fun hashFile(path: String): String {
        var input: FileInputStream? = null
        return try {
            val digest = MessageDigest.getInstance("MD5")
            input = FileInputStream(path)
            val buffer = ByteArray(4096)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
            toHex(digest.digest())
        } catch (e: Exception) {
            ""
        } finally {
            // 關閉時只忽略非運行期異常
            try {
                input?.close()
            } catch (e: RuntimeException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns null when the MD5 algorithm cannot be obtained, which toHex turns into an empty
     * string.
     */
    private fun digest(bytes: ByteArray): ByteArray? {
        return try {
            MessageDigest.getInstance("MD5").apply {
                update(bytes)
            }.digest()
        } catch (e: Exception) {
            null
        }
    }

    private fun toHex(bytes: ByteArray?): String {
        if (bytes == null || bytes.isEmpty()) return ""
        val builder = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            // Masking turns the signed byte into 0..255; then the high and low nibbles each pick a
            // digit. For example, byte -1 gives 255 and "ff", and byte 10 gives "0a", so each byte
            // yields exactly two characters.
            val value = byte.toInt() and 0xFF
            builder.append(HEX_DIGITS[value ushr 4])
            builder.append(HEX_DIGITS[value and 0x0F])
        }
        return builder.toString()
    }
}
