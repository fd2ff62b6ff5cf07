package app.diagnostics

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
}
