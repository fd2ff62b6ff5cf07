package app.diagnostics

import app.json.Logger
import app.transcode.JsonArray
import app.transcode.JsonNull
import app.transcode.JsonNumber
import app.transcode.JsonObject
import app.transcode.JsonString
import app.transcode.ProcessingException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonParserTest {
    @Test
    fun strictValueParsesNestedDocument() {
        val obj = JsonParser("""{"a":[1,-2.5e1,"x\u0041"],"b":{"c":null}}""", 1).readValue(0) as JsonObject
        assertEquals(listOf(JsonNumber(1L, null), JsonNumber(null, -25.0), JsonString("xA")), (obj.get("a") as JsonArray).items)
        assertEquals(JsonNull, obj.getObject("b")!!.get("c"))
    }

    @Test
    fun strictValueRejectsMalformedInput() {
        for (bad in listOf("""{"a":1,"a":2}""", "[1,]", "9223372036854775808", "[[[[[[[[[[1]]]]]]]]]]", "1.", "{\"a\" 1}", "\"\u0001\"")) {
            assertThrows(bad, ProcessingException::class.java) { JsonParser(bad, 1).readValue(0) }
        }
    }

    @Test
    fun looseValueRoundTripsThroughTheWriter() {
        val value = mapOf("s" to "q\"\n\u0001", "n" to 3L, "d" to 1.5, "l" to listOf(true, null))
        val text = StringBuilder().also { Logger.appendJson(it, value) }.toString()
        assertEquals(value, JsonParser(text, 0).readLooseValue())
    }
}
