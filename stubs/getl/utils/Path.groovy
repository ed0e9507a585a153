/*
 * Stand-in for GETL 4 (getl.utils.Path), written from this project's callers: a path mask with
 * {var} placeholders and * / ? wildcards. Each variable has a type, a date format or a regular
 * expression and length limits; compile() turns the mask into a regular expression, analyze()
 * matches a path and returns the typed variable values.
 */
package getl.utils

import getl.data.Field

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Path mask
 */
class Path {
    Path() { }

    Path(String mask) {
        setMask(mask)
    }

    /** Mask variable settings */
    static class Var {
        /** Value type */
        Field.Type type = Field.Type.STRING
        /** Date format */
        String format
        /** Regular expression of the value */
        String regular
        /** Exact value length */
        Integer length
        /** Minimum value length */
        Integer minimumLength
        /** Maximum value length */
        Integer maximumLength
    }

    private String mask
    /** Path mask */
    String getMask() { mask }
    /** Set the mask and create its variables */
    void setMask(String value) {
        mask = value
        vars.clear()
        pattern = null
        maskPath = null
        if (value == null) return
        Matcher m = value =~ VarPattern
        while (m.find()) {
            if (!vars.containsKey(m.group(1))) vars.put(m.group(1), new Var())
        }
    }

    /** Mask variables by name */
    final Map<String, Var> vars = new LinkedHashMap<String, Var>()

    /** Variable settings */
    Var variable(String name) {
        return vars.get(name)
    }

    /** Change variable settings (the closure delegate is the variable; it is created if absent) */
    Var variable(String name, @DelegatesTo(value = Var, strategy = Closure.DELEGATE_FIRST) Closure cl) {
        def v = vars.get(name)
        if (v == null) {
            v = new Var()
            vars.put(name, v)
        }
        def code = cl.clone() as Closure
        code.resolveStrategy = Closure.DELEGATE_FIRST
        code.delegate = v
        code.call(v)
        pattern = null
        maskPath = null
        return v
    }

    private static final Pattern VarPattern = ~/\{([^{}]+)\}/

    private Pattern pattern
    /** Group name of each variable */
    private Map<String, String> groups

    private String maskPath
    /** Compiled regular expression of the mask */
    String getMaskPath() {
        if (maskPath == null) compile()
        return maskPath
    }

    /** Build the regular expression of the mask */
    void compile() {
        groups = new LinkedHashMap<String, String>()
        def sb = new StringBuilder('^')
        def i = 0
        while (i < mask.length()) {
            def c = mask.charAt(i)
            def m = (c == '{' as char) ? VarPattern.matcher(mask).region(i, mask.length()) : null
            if (m != null && m.lookingAt()) {
                def name = m.group(1)
                if (groups.containsKey(name))
                    sb.append("\\k<${groups.get(name)}>")
                else {
                    def group = (name ==~ /[a-zA-Z][a-zA-Z0-9]*/) ? name : "var${groups.size()}"
                    groups.put(name, group)
                    sb.append("(?<$group>${VarRegular(vars.get(name))})")
                }
                i = m.end()
                continue
            }
            if (c == '*' as char) sb.append('[^/]*')
            else if (c == '?' as char) sb.append('[^/]')
            else sb.append(Escape(c as String))
            i++
        }
        sb.append('$')
        maskPath = sb.toString()
        pattern = Pattern.compile(maskPath)
    }

    /** Regular expression of the variable value */
    private static String VarRegular(Var v) {
        if (v.regular != null) return v.regular

        switch (v.type) {
            case Field.dateFieldType:
            case Field.datetimeFieldType:
                // Each run of pattern letters becomes as many digits, other characters stay
                def format = v.format ?: DefaultFormat(v.type)
                return format.replaceAll(/[a-zA-Z]+|[^a-zA-Z]/) { String s ->
                    (s ==~ /[a-zA-Z]+/) ? "\\d{${s.length()}}" : Escape(s)
                }
            case Field.integerFieldType:
            case Field.bigintFieldType:
                return '\\d' + Quantifier(v)
            default:
                return '[^/]' + Quantifier(v)
        }
    }

    /** Character escaped for a regular expression */
    private static String Escape(String c) {
        return ('\\^$.|?*+()[]{}'.contains(c)) ? '\\' + c : c
    }

    /** Length quantifier of the variable value */
    private static String Quantifier(Var v) {
        if (v.length != null) return "{${v.length}}"
        if (v.minimumLength != null || v.maximumLength != null)
            return "{${v.minimumLength ?: 1},${v.maximumLength ?: ''}}"
        return '+'
    }

    /** Default date format of the type */
    private static String DefaultFormat(Field.Type type) {
        return (type == Field.datetimeFieldType) ? 'yyyy-MM-dd HH:mm:ss' : 'yyyy-MM-dd'
    }

    /** Variable values of the path, or null when the path does not match the mask */
    Map<String, Object> analyze(String path) {
        if (pattern == null) compile()
        def m = pattern.matcher(path)
        if (!m.matches()) return null

        def res = new LinkedHashMap<String, Object>()
        for (def e : groups) {
            def v = vars.get(e.key)
            def value = m.group(e.value) as String
            switch (v.type) {
                case Field.integerFieldType:
                    res.put(e.key, Integer.valueOf(value))
                    break
                case Field.bigintFieldType:
                    res.put(e.key, Long.valueOf(value))
                    break
                case Field.dateFieldType:
                case Field.datetimeFieldType:
                    def date = DateUtils.ParseDate(v.format ?: DefaultFormat(v.type), value, true)
                    if (date == null) return null
                    res.put(e.key, date)
                    break
                default:
                    res.put(e.key, value)
            }
        }
        return res
    }

    @Override
    String toString() { mask }

    /** Compiled paths of the masks */
    static List<Path> Masks2Paths(List<String> masks) {
        return masks.collect { mask ->
            def path = new Path(mask)
            path.compile()
            return path
        }
    }

    /** The value matches any of the paths */
    static Boolean MatchList(String value, List<Path> paths) {
        return paths.any { path -> path.analyze(value) != null }
    }
}
