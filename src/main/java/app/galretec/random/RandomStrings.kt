package app.galretec.random

import java.util.Random

/** Random text for generated credentials. */
object RandomStrings {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /**
     * [length] letters and digits drawn from [random]. The result holds no ':', so it can stand
     * on either side of a Basic "user:password" pair.
     */
    @JvmStatic
    fun generate(random: Random, length: Int): String {
        val builder = StringBuilder(length)
        repeat(length) { builder.append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        return builder.toString()
    }
}
