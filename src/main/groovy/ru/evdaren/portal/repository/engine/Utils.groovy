/*
 * Static helpers that convert repository values between text and data: dialect strings to maps and
 * lists, maps and lists to JSON-style text, and getl path masks to and from a map holding "mask"
 * and "vars". PathMap2Path rebuilds and compiles a Path from that map, and PathMap2String and
 * PathMaskTestParse both build on it. CheckMap walks nested maps and rejects blank keys.
 */
package ru.evdaren.portal.repository.engine

import getl.utils.ConvertUtils

import groovy.json.JsonBuilder
import groovy.json.JsonGenerator

import ru.evdaren.portal.repository.exceptions.ExceptionRepository

class Utils {
    //Преобразовать строку формата выбранного диалекта в Map
    static Map<String, Object> String2Map(String value) {
        return ConvertUtils.String2Map(value)
    }

    //Преобразовать строку формата выбранного диалекта в List
    static List String2List(String value) {
        return ConvertUtils.String2List(value)
    }

    //Преобразовать map, list, list map в строку
    static String Object2String(Object value) {
        def isMap = value instanceof Map<String, Object>
        def isList = value instanceof List<Object>

        // The generator keeps non-ASCII characters as they are instead of escaping them, and
        // formats dates in the JVM default time zone.
        def jsonBuilder = new JsonBuilder(new JsonGenerator.Options()
                .disableUnicodeEscaping()
                .timezone(TimeZone.default.getID()).build())
        jsonBuilder.call(value)
        def res = jsonBuilder.toString()

        // Заменить фигурные скобки объекта на квадратные
        if (isMap) res = '[' + res.substring(1, res.length() - 1) + ']'

        // An empty map or list gives an empty string rather than '[]'; other values keep their
        // JSON text.
        if ((isMap || isList) && res == '[]') res = ''

        return res
    }

    //Проверить Map
    static void CheckMap(Map<String, Object> map, String fullName = null, String className = null) {
        // A null map passes without error.
        if (map == null) return
        map.each { k, v ->
            if (k == null || k.trim().length() == 0)
                // The message names the dotted property path and the class only when they were
                // passed in.
                throw new ExceptionRepository("Detect empty key name${(fullName != null)?" for property \"$fullName\"":""}${(className != null)?" for an object with class \"$className\"":""}!")

            // Nested maps are checked recursively, extending the dotted path with the key. If no
            // fullName was given at the top, nested errors carry no path. The return only ends
            // this closure call, so the loop goes on.
            if (v instanceof Map<String, Object>) return CheckMap(v, (fullName != null)?fullName + "." + k:null, className)
        }
    }

    //Преобразовать строку пути в map маски и переменных
    static Map<String, Object> String2PathMap(String value) {
        def res = [:]
        // Null or empty input gives an empty map with neither a "mask" nor a "vars" key.
        if (value == null || value.length() == 0) return res

        def path = new getl.utils.Path(value)
        res.mask = path.mask
        Map vars = [:]
        res.vars = vars

        path.vars.each { name, varValue ->
            Map v = ['type': varValue.type.toString()]
            path.variable(name) {
                // The closure reads the variable's settings. Format wins over a regular
                // expression, and a regular expression is stored between slashes so that
                // PathMap2Path can tell the two apart.
                if (format != null) v.format = format
                else if (regular != null) v.format = '/' + regular + '/'

                if (length != null) v.length = length
                if (minimumLength != null) v.min_length = minimumLength
                if (maximumLength != null) v.max_length = maximumLength
            }
            vars.put(name, v)
        }

        return res
    }

    /** Convert value to path */
    static getl.utils.Path PathMap2Path(Map<String, Object> value) {
        if (value == null) throw new NullPointerException("Null value!")

        def mask = value.mask as String
        if (mask == null) throw new ExceptionRepository("Не заполнена маска пути!")

        def vars = value.vars as Map<String, Object>

        def res = new getl.utils.Path(mask: mask)

        vars.each { varName, varValue ->
            res.variable(varName) {
                if (varValue.type == null) throw new ExceptionRepository("У переменной \"$varName\" не определен тип!")

                // valueOf throws for a type name that is not a Field.Type constant, before the
                // supported-type check is reached.
                type = getl.data.Field.Type.valueOf(varValue.type.toString())
                if (!(type in [getl.data.Field.stringFieldType, getl.data.Field.integerFieldType,
                               getl.data.Field.bigintFieldType, getl.data.Field.dateFieldType,
                               getl.data.Field.datetimeFieldType]))
                    throw new ExceptionRepository("У переменной \"$varName\" определен неподдерживаемый тип \"$type\"!")

                if (varValue.format != null) {
                    def val = varValue.format.toString()
                    // "/\d+/" becomes the regular expression "\d+", while a value without
                    // surrounding slashes, such as "yyyyMMdd", is kept as a format.
                    if (val.matches("[/].+[/]")) regular = val.substring(1, val.length() - 1)
                    else format = varValue.format.toString()
                }

                if (varValue.length != null) length = ConvertUtils.Object2Int(varValue.length)
                if (varValue.min_length != null) minimumLength = ConvertUtils.Object2Int(varValue.min_length)
                if (varValue.max_length != null) maximumLength = ConvertUtils.Object2Int(varValue.max_length)
            }
        }

        // Compilation runs after every variable is defined, because analyze and maskPath below
        // rely on the compiled mask.
        res.compile()

        return res
    }

    //Преобразовать map path в String
    static String PathMap2String(Map<String, Object> value) {
        return PathMap2Path(value).toString()
    }

    //Разобрать путь в соответствии с маской
    //todo: подумать нельзя ли описание маски хранить как в маске FTP, например, ",{node,H,2,"
    static Map<String, Object> PathMaskTestParse(Map<String, Object> value, String testPath) {
        def path = PathMap2Path(value)

        // The test path is converted to Unix separators before it is matched. If analyze returns
        // null, the result carries an empty vars map.
        Map vars = path.analyze(getl.utils.FileUtils.ConvertToUnixPath(testPath)) as Map
        if (vars != null) {
            vars.keySet().toList().each { name ->
                String format = null
                switch (path.variable(name).type) {
                    case getl.data.Field.dateFieldType:
                        format = "yyyy-MM-dd"
                        break
                    case getl.data.Field.datetimeFieldType:
                        format = "yyyy-MM-dd HH:mm:ss"
                        break
                }
                if (format != null)
                    // Date and datetime values are turned back into text, for example "2020-01-31"
                    // or "2020-01-31 10:00:00".
                    vars.put(name, getl.utils.DateUtils.FormatDate(format, vars.get(name) as Date))
            }
        }

        return ['regexp': path.maskPath, 'vars': vars?:[:]]
    }

}
