/*
 * Stand-in for GETL 4 (getl.utils.ConvertUtils), written from this project's callers: reads back
 * the text written by engine/Utils.Object2String (JSON, with a map's outer {} written as []) into
 * maps and lists, and converts values to Integer.
 */
package getl.utils

import getl.exception.ExceptionGETL
import groovy.json.JsonSlurper

/**
 * Conversion helpers
 */
class ConvertUtils {
    /** Text to map (empty text gives an empty map) */
    static Map<String, Object> String2Map(String value) {
        if (value == null || value.trim().length() == 0) return new LinkedHashMap<String, Object>()
        def text = value.trim()
        if (text == '[:]') return new LinkedHashMap<String, Object>()
        if (text.startsWith('[') && text.endsWith(']') && HasTopLevelColon(text))
            text = '{' + text.substring(1, text.length() - 1) + '}'
        def res = new JsonSlurper().parseText(text)
        if (!(res instanceof Map)) throw new ExceptionGETL("Text is not a map: $value")
        return res as Map<String, Object>
    }

    /** Text to list (empty text gives an empty list) */
    static List String2List(String value) {
        if (value == null || value.trim().length() == 0) return []
        def res = new JsonSlurper().parseText(value.trim())
        if (!(res instanceof List)) throw new ExceptionGETL("Text is not a list: $value")
        return res as List
    }

    /** Value to Integer (null and blank give null) */
    static Integer Object2Int(Object value) {
        if (value == null) return null
        if (value instanceof Number) return (value as Number).intValue()
        def text = value.toString().trim()
        if (text.length() == 0) return null
        return new BigDecimal(text).intValueExact()
    }

    /** Text in outer brackets has a ':' outside strings and nested brackets */
    private static Boolean HasTopLevelColon(String text) {
        def depth = 0
        def inString = false
        for (int i = 0; i < text.length(); i++) {
            def c = text.charAt(i)
            if (inString) {
                if (c == '\\' as char) i++
                else if (c == '"' as char) inString = false
            }
            else if (c == '"' as char) inString = true
            else if (c == '[' as char || c == '{' as char) depth++
            else if (c == ']' as char || c == '}' as char) depth--
            else if (c == ':' as char && depth == 1) return true
        }
        return false
    }
}
