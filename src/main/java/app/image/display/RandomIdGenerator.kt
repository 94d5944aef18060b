/*
 * Builds random identifiers: strings of any requested length over uppercase letters and digits (18
 * characters by default), ten-character salts from a wider alphabet that also has lowercase
 * letters, '-' and '_', and UUID strings. Each call creates its own java.util.Random.
 */
package app.image.display

import java.util.Random
import java.util.UUID

internal object RandomIdGenerator {

  @JvmStatic
  fun generateId(): String {
    return randomString(18)
  }

  @JvmStatic
  fun randomString(length: Int): String {
    val sb = StringBuilder()
    val random = Random()

    while (sb.length < length) {
      // nextFloat is in [0, 1), so the index stays below the alphabet length; for example 0.99 *
      // 36 = 35.64 truncates to 35, the last character.
      val index = (random.nextFloat() * CHARS.length).toInt()
      sb.append(CHARS[index])
    }

    return sb.toString()
  }

  fun generateSalt(): String {
    val sb = StringBuilder()
    val random = Random()

    while (sb.length < 10) {
      val index = (random.nextFloat() * CHARS_FOR_SALT.length).toInt()
      sb.append(CHARS_FOR_SALT[index])
    }

    return sb.toString()
  }

  fun generateUuid(): String {
    return UUID.randomUUID().toString()
  }

  private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
  private const val CHARS_FOR_SALT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz"
}
