/*
 * Parses JSON text with one cursor, `i`, that every method shares and moves forward as it consumes
 * tokens. `readValue` builds a tree of `JsonValue`s under strict rules: it limits nesting depth,
 * rejects duplicate keys and follows the JSON number grammar. `readLooseValue` builds
 * `LinkedHashMap`s, `ArrayList`s and boxed scalars with looser rules. Whichever entry point is
 * called, `mode` decides how `readString` and `peekChar` behave: mode 0 gives the loose rules and
 * any other value the strict ones. Neither entry point looks at text after the value, so `i` is
 * left just past it.
 */
package app.diagnostics

import app.transcode.JsonArray
import app.transcode.JsonBoolean
import app.transcode.JsonNull
import app.transcode.JsonNumber
import app.transcode.JsonObject
import app.transcode.JsonString
import app.transcode.JsonValue
import app.transcode.ProcessingException
import java.io.Serializable

/**
 * Recursive-descent JSON parser. [readValue] parses strict JSON into [JsonValue]s and
 * reports failures as [ProcessingException]; [readLooseValue] parses leniently into maps,
 * lists and boxed scalars and reports failures as [IllegalArgumentException].
 *
 * @property input the JSON text to parse
 * @property mode 0 selects the loose string and peek rules, any other value the strict ones
 */
internal class JsonParser(
    val input: String,
    val mode: Int,
) {
    /**
     * Offset of the next unread character. Every reading method only advances it and never moves
     * it back, so each parse needs a fresh parser or a reset cursor.
     */
    var i = 0

    /** Maximum container nesting depth accepted by [readValue]. */
    private val maxDepth = 8

    /** True when all input has been consumed. */
    val end
        get() = i >= input.length

    /**
     * Consume [char] or fail.
     *
     * @param char the expected character
     * @throws ProcessingException if the next character differs or input ends
     */
    fun expect(char: Char) {
        // The `end` test comes first so that `input[i]` is never indexed past the last character.
        if (end || input[i] != char) {
            throw ProcessingException("expected '$char' at offset $i")
        }
        i++
    }

    /**
     * Consume the literal [word] or fail.
     *
     * @param word the exact literal text
     * @throws IllegalArgumentException if the input does not start with [word]
     */
    fun expectKeyword(word: String) {
        // `startsWith` with an offset returns false when `word` would run past the end, so a
        // truncated literal fails here rather than with an index error.
        require(input.startsWith(word, i)) { "expected $word" }
        i += word.length
    }

    /**
     * Read a complete strict JSON value starting at [startDepth] nesting levels.
     *
     * @param startDepth the current container nesting depth
     * @throws ProcessingException when input is malformed or nests deeper than [maxDepth]
     */
    fun readValue(startDepth: Int): JsonValue {
        // Top-level values start at depth 0, and each object member or array element is read at
        // depth + 1. Nine nested arrays around a scalar put the scalar at depth 9, which throws,
        // while eight nested arrays are accepted.
        if (startDepth > maxDepth) {
            throw ProcessingException("JSON nesting exceeds $maxDepth")
        }
        skipSpaces()
        // Empty input and input that is only whitespace both fail here.
        if (i >= input.length) throw ProcessingException("unexpected end of JSON input")
        return when (val ch = input[i]) {
            '"' -> JsonString(readString())
            '{' -> {
                expect('{')
                val obj = JsonObject()
                skipSpaces()
                // In strict mode `peekChar` returns NUL at the end, so a lone "{" falls into the
                // loop and fails at the key check. In mode 0 it throws `IllegalArgumentException`
                // instead.
                if (peekChar() == '}') {
                    expect('}')
                    return obj
                }
                while (true) {
                    skipSpaces()
                    // This also rejects a trailing comma: in {"a":1,} the loop comes back after
                    // ',' and finds '}' where a key should be.
                    if (peekChar() != '"') {
                        throw ProcessingException("expected object key at offset $i")
                    }
                    val key = readString()
                    // A repeated key fails instead of overwriting the first one, so {"a":1,"a":2}
                    // throws.
                    if (obj.containsKey(key)) {
                        throw ProcessingException("duplicate object key '$key'")
                    }
                    skipSpaces()
                    expect(':')
                    obj[key] = readValue(startDepth + 1)
                    skipSpaces()
                    // At end of input the NUL sentinel matches neither ',' nor '}' and lands in
                    // the error branch.
                    when (val next = peekChar()) {
                        ',' -> expect(',')
                        '}' -> {
                            expect('}')
                            return obj
                        }

                        else -> throw ProcessingException("expected ',' or '}' at offset $i, got $next")
                    }
                }
            }

            '[' -> {
                expect('[')
                val arr = ArrayList<JsonValue>()
                skipSpaces()
                if (peekChar() == ']') {
                    expect(']')
                    return JsonArray(arr)
                }
                while (true) {
                    // A trailing comma such as [1,] fails inside this nested call, because ']' is
                    // not a valid start of a value.
                    arr.add(readValue(startDepth + 1))
                    skipSpaces()
                    when (val next = peekChar()) {
                        ',' -> expect(',')
                        ']' -> {
                            expect(']')
                            return JsonArray(arr)
                        }

                        else -> throw ProcessingException("expected ',' or ']' at offset $i, got $next")
                    }
                }
            }

            't' -> JsonBoolean(true).also { readLiteral("true", it) }
            'f' -> JsonBoolean(false).also { readLiteral("false", it) }
            'n' -> JsonNull.also { readLiteral("null", it) }
            '-',
            in '0'..'9',
            -> {
                // The number grammar is an optional '-', then either a single '0' or a nonzero
                // digit followed by more digits. For "01" only "0" is consumed, and the leftover
                // "1" fails in the enclosing object or array.
                val start = i
                if (peekChar() == '-') i++
                if (end) throw ProcessingException("truncated number")
                when (peekChar()) {
                    '0' -> i++
                    in '1'..'9' -> while (!end && input[i] in '0'..'9') i++
                    else -> throw ProcessingException("invalid number at offset $start")
                }
                // Stays true only when neither a fraction nor an exponent appears, and it decides
                // between the Long and Double results.
                var isInt = true
                // A fraction needs at least one digit after the point, so "1." fails.
                if (!end && input[i] == '.') {
                    isInt = false
                    i++
                    if (end || input[i] !in '0'..'9') {
                        throw ProcessingException("invalid fraction at offset $i")
                    }
                    while (!end && input[i] in '0'..'9') i++
                }
                // An exponent takes an optional sign and then at least one digit, so "1e+" fails
                // while "1E-5" is accepted.
                if (!end && (input[i] == 'e' || input[i] == 'E')) {
                    isInt = false
                    i++
                    if (!end && (input[i] == '+' || input[i] == '-')) i++
                    if (end || input[i] !in '0'..'9') {
                        throw ProcessingException("invalid exponent at offset $i")
                    }
                    while (!end && input[i] in '0'..'9') i++
                }
                val text = input.substring(start, i)
                if (isInt) {
                    // Integers never fall back to Double: "9223372036854775808" is one past
                    // `Long.MAX_VALUE`, so `toLongOrNull` returns null and parsing fails.
                    val l = text.toLongOrNull()
                        ?: throw ProcessingException("integer out of range: $text")
                    JsonNumber(integral = l, decimal = null)
                } else {
                    val d = text.toDouble()
                    if (!d.isFinite()) throw ProcessingException("non-finite number: $text")
                    JsonNumber(integral = null, decimal = d)
                }
            }

            else -> throw ProcessingException("unexpected character '$ch' at offset $i")
            // The object and array branches end in loops left only by return or throw.
        } as JsonValue
    }

    /**
     * Parse a JSON string literal. Strict mode rejects unescaped control characters
     * and reports errors as [ProcessingException]; loose mode reports them as
     * [IllegalArgumentException].
     */
    fun readString(): String {
        // Strict path. Failures are reported as `ProcessingException`.
        if (mode != MODE_LOOSE) {
            expect('"')
            return buildString {
                while (true) {
                    if (i >= input.length) throw ProcessingException("unterminated string")
                    val c = input[i++]
                    if (c == '"') break
                    // Raw characters below 0x20, such as a literal newline, must be written as
                    // escapes.
                    if (c.code < 0x20) {
                        throw ProcessingException("unescaped control character in string")
                    }
                    if (c != '\\') {
                        append(c)
                        continue
                    }
                    if (end) throw ProcessingException("unterminated escape")
                    when (val e = input[i++]) {
                        '"' -> append('"')
                        '\\' -> append('\\')
                        '/' -> append('/')
                        'b' -> append('\b')
                        'f' -> append('\u000C')
                        'n' -> append('\n')
                        'r' -> append('\r')
                        't' -> append('\t')
                        'u' -> {
                            if (i + 4 > input.length) throw ProcessingException("truncated \\u escape")
                            val hex = input.substring(i, i + 4)
                            val code = hex.toIntOrNull(16)
                                ?: throw ProcessingException("invalid \\u escape '$hex'")
                            append(code.toChar())
                            i += 4
                        }

                        else -> throw ProcessingException("invalid escape '\\$e'")
                    }
                }
            }
        }
        // Loose path. Raw control characters are kept, and failures come out as
        // `IllegalArgumentException`.
        expectKeyword("\"")
        return buildString {
            while (true) {
                require(i < input.length) { "unterminated string" }
                when (val ch = input[i++]) {
                    '"' -> break
                    '\\' -> {
                        require(i < input.length) { "dangling escape" }
                        when (val esc = input[i++]) {
                            '"' -> append('"')
                            '\\' -> append('\\')
                            '/' -> append('/')
                            'b' -> append('\b')
                            'f' -> append('\u000C')
                            'n' -> append('\n')
                            'r' -> append('\r')
                            't' -> append('\t')
                            'u' -> {
                                // `toInt(16)` throws `NumberFormatException` on bad hex, and that
                                // type is a subclass of `IllegalArgumentException`, so loose
                                // failures keep one exception family.
                                require(i + 4 <= input.length) { "bad \\u" }
                                append(
                                    input.substring(i, i + 4).toInt(16).toChar(),
                                )
                                i += 4
                            }

                            else -> throw IllegalArgumentException("bad escape '\\$esc'")
                        }
                    }

                    else -> append(ch)
                }
            }
        }
    }

    /** Consume the literal [word], which stands for [value], or fail with [ProcessingException]. */
    fun readLiteral(word: String, value: JsonValue) {
        // Only the prefix is checked: "nul" fails, but "trueish" is accepted and leaves "ish"
        // unread.
        if (!input.startsWith(word, i)) {
            throw ProcessingException("invalid literal at offset $i")
        }
        i += word.length
    }

    /** Inspect the next character without consuming it; loose mode rejects EOF, strict mode yields NUL. */
    fun peekChar(): Char = if (mode != MODE_LOOSE) {
        // Callers compare the result only against specific punctuation, so the NUL sentinel never
        // matches and sends them to their error branches.
        if (!end) input[i] else '\u0000'
    } else {
        if (i >= input.length) {
            throw IllegalArgumentException("unexpected end")
        }
        input[i]
    }

    /** Recursive loose parser producing maps, lists, strings, booleans, numbers and null. */
    fun readLooseValue(): Serializable? {
        // Loose whitespace follows `Char.isWhitespace`, which is wider than the four characters
        // `skipSpaces` accepts.
        skipLooseSpaces()
        require(i < input.length) { "empty" }
        return when (val ch = input[i]) {
            '{' -> {
                expectKeyword("{")
                // `LinkedHashMap` keeps keys in input order. A repeated key overwrites the earlier
                // value instead of failing.
                val obj = LinkedHashMap<String, Serializable?>()
                skipLooseSpaces()
                if (peekChar() == '}') {
                    expectKeyword("}")
                } else {
                    while (true) {
                        skipLooseSpaces()
                        // In mode 0 a key that does not start with '"' fails inside `readString`
                        // with `IllegalArgumentException`.
                        val k = readString()
                        skipLooseSpaces()
                        expectKeyword(":")
                        // Unlike `readValue`, the loose recursion has no depth limit.
                        obj[k] = readLooseValue()
                        skipLooseSpaces()
                        when (val next = peekChar()) {
                            ',' -> expectKeyword(",")
                            '}' -> {
                                expectKeyword("}")
                                break
                            }

                            else -> throw IllegalArgumentException("unexpected '$next'")
                        }
                    }
                }
                obj
            }

            '[' -> {
                expectKeyword("[")
                val arr = ArrayList<Serializable?>()
                skipLooseSpaces()
                if (peekChar() == ']') {
                    expectKeyword("]") // empty array: no element needed
                } else {
                    while (true) {
                        arr.add(readLooseValue())
                        skipLooseSpaces()
                        when (val next = peekChar()) {
                            ',' -> expectKeyword(",")
                            ']' -> {
                                expectKeyword("]")
                                break
                            }

                            else -> throw IllegalArgumentException("unexpected '$next'")
                        }
                    }
                }
                arr
            }

            '"' -> readString()
            't' -> {
                expectKeyword("true"); true
            }

            'f' -> {
                expectKeyword("false"); false
            }

            'n' -> {
                expectKeyword("null"); null
            }

            else -> {
                // number
                val start = i
                if (peekChar() == '-' || peekChar() == '+') i++
                while (i < input.length && input[i].let {
                        it.isDigit() || it == '.' || it == 'e' || it == 'E' || it == '-' || it == '+'
                    }
                ) i++
                val text = input.substring(start, i)
                require(text.isNotEmpty()) { "expected a value" }
                // Text without '.', 'e' or 'E' becomes a Long, so "12" gives 12L and "1.5e3" gives
                // 1500.0.
                if (!text.contains('.') && !text.contains('e') && !text.contains('E')) {
                    // A malformed or out-of-range value such as "--1" throws
                    // `NumberFormatException`, which is an `IllegalArgumentException`.
                    text.toLong()
                } else {
                    text.toDouble()
                }
            }
        }
    }

    /** Skip ASCII inter-token whitespace. */
    fun skipSpaces() {
        // Only space, tab, newline and carriage return are skipped. Any other character, including
        // a Unicode space, stops the skip.
        while (i < input.length) {
            when (input[i]) {
                ' ', '\t', '\n', '\r' -> i++
                else -> return
            }
        }
    }

    /**
     * Skips every character that `Char.isWhitespace` accepts, which includes Unicode space
     * separators.
     */
    fun skipLooseSpaces() {
        while (i < input.length && input[i].isWhitespace()) i++
    }

    private companion object {

        /** Mode selecting the loose string and peek rules. */
        const val MODE_LOOSE = 0

    }

}
