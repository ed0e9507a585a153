/*
 * Holds the scripts and documents of a package library as a JSON tree: the library root, package
 * nodes below it (one per dotted path level) and class leaves in the packages. A script leaf has
 * its parameters, a document leaf has none. clone makes the copy sent to the UI, without document
 * leaves unless asked for and without packages left empty.
 */
package ru.evdaren.portal.repository.dto

import com.fasterxml.jackson.annotation.JsonIgnore

import getl.utils.StringUtils

import ru.evdaren.portal.repository.engine.Library

/**
 * Дерево скриптов библиотеки для json
 */
class ScriptTree {
    /** Типы узлов: библиотека, пакет, скрипт, документация */
    static enum Types { LIBRARY, PACKAGE, SCRIPT, DOCUMENTATION }

    String name //Наименование: библиотека, пакет или полное имя класса
    Types type
    String packageName //полный путь пакета
    List<Map<String, Object>> params //параметры скрипта
    List<ScriptTree> data = [] //подчиненные узлы

    /**
     * Kept out of the JSON: the library itself is not part of the tree.
     */
    @JsonIgnore
    Library library

    /**
     * Kept out of the JSON so that serializing a child does not loop back through its parent.
     */
    @JsonIgnore
    ScriptTree parent

    /**
     * Compressed description; the JSON gets the text from getDescription instead.
     */
    @JsonIgnore
    byte[] descriptionByte

    /** Описание */
    String getDescription() {
        return StringUtils.UnGZip(descriptionByte)
    }

    /** Package nodes by full path, filled on the root only */
    private final Map<String, ScriptTree> packages = [:]

    private ScriptTree() { }

    /**
     * Корень дерева библиотеки
     * @param library библиотека
     */
    ScriptTree(Library library) {
        this.library = library
        this.name = library.name
        this.type = Types.LIBRARY
        this.packageName = ''
    }

    /**
     * Лист дерева: скрипт или документ (params == null). The leaf is not added to parent.data, the
     * caller adds it.
     * @param className имя класса без пакета
     * @param params параметры скрипта
     * @param descriptionByte сжатое описание
     * @param parent узел пакета
     */
    ScriptTree(String className, List<Map<String, Object>> params, byte[] descriptionByte, ScriptTree parent) {
        this.parent = parent
        this.packageName = parent?.packageName ?: ''
        this.name = (packageName.length() > 0) ? "$packageName.$className".toString() : className
        this.type = (params != null) ? Types.SCRIPT : Types.DOCUMENTATION
        this.params = params
        this.descriptionByte = descriptionByte
    }

    /**
     * Найти узел пакета, создав недостающие; "" и "." дают корень
     * @param path полный путь пакета через точку
     * @return узел пакета
     */
    ScriptTree findPackageTree(String path) {
        def key = (path ?: '').replaceAll('^[.]+|[.]+$', '')
        if (key.length() == 0) return this

        def res = packages.get(key)
        if (res == null) {
            // A new node is attached to the node of its path minus the last segment, e.g. "a.b.c"
            // goes under "a.b", which is created first if missing.
            def pos = key.lastIndexOf('.')
            def parentNode = findPackageTree((pos > 0) ? key.substring(0, pos) : '')
            res = new ScriptTree()
            res.name = key.substring(pos + 1)
            res.type = Types.PACKAGE
            res.packageName = key
            res.parent = parentNode
            parentNode.data.add(res)
            packages.put(key, res)
        }
        return res
    }

    /**
     * Копия дерева для вывода
     * @param viewExtendDocumentation включать документы
     * @return копия или null, если в ней ничего не осталось
     */
    ScriptTree clone(Boolean viewExtendDocumentation) {
        return cloneNode(viewExtendDocumentation, null, null)
    }

    private ScriptTree cloneNode(Boolean viewExtendDocumentation, ScriptTree newParent, ScriptTree newRoot) {
        if (type == Types.DOCUMENTATION && !viewExtendDocumentation) return null

        def res = new ScriptTree()
        res.name = name
        res.type = type
        res.packageName = packageName
        res.library = library
        res.parent = newParent
        res.descriptionByte = descriptionByte
        // Parameter maps are copied one level deep; their values (such as the type class) are kept.
        res.params = params?.collect { new LinkedHashMap<String, Object>(it) } as List<Map<String, Object>>

        def root = newRoot ?: res
        data.each { child ->
            def node = child.cloneNode(viewExtendDocumentation, res, root)
            if (node != null) res.data.add(node)
        }

        // Library and package nodes without any leaf left are dropped.
        if (type in [Types.LIBRARY, Types.PACKAGE] && res.data.isEmpty()) return null
        if (type == Types.PACKAGE) root.packages.put(packageName, res)

        return res
    }

    @Override
    String toString() {
        return name
    }
}
