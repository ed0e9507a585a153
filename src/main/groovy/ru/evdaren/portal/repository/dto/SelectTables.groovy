/*
 * Reads the tables and views of an external JDBC database and arranges them into a two-level tree
 * of SelectTable nodes: schema nodes at the top and table or view nodes beneath them. A table is
 * listed only if the repository has no dataset named after it in the given root group. The work
 * runs on a clone of the supplied connection, and the clone is disconnected when the build ends.
 * The top level of the tree is held in the inherited data list.
 */
package ru.evdaren.portal.repository.dto

import getl.driver.Driver
import getl.jdbc.JDBCConnection
import getl.jdbc.ViewDataset
import groovy.transform.InheritConstructors

import ru.evdaren.portal.repository.engine.Repository
import ru.evdaren.portal.repository.exceptions.ExceptionRepository
import ru.evdaren.portal.repository.sub.SelectObjects

/**
 * Список таблиц базы данных с признаком существования в репозитории
 *
 */
@InheritConstructors
class SelectTables extends SelectObjects<SelectTable> {
    /**
     * data holds only top-level nodes, so after build this number is the count of schema nodes,
     * not tables.
     */
    @Override
    String toString() { "Список из ${data.size()} таблиц" }

    /**
     * Прочитать список таблиц из внешней базы данных и признаками существования в репозитории
     * @param sourceConnection подключение к базе данных из которой читать таблицы
     * @param rootGroupName группа в которую встраивать таблицы
     */
    @SuppressWarnings("UnnecessaryQualifiedReference")
    void build(JDBCConnection sourceConnection, String rootGroupName) {
        // Clearing first means a repeated build replaces the tree rather than adding to it.
        data.clear()

        /* Клонируем подключение переданное из приложения и читаем из него все таблицы */
        def con = sourceConnection.cloneConnection() as JDBCConnection
        try {
            def list = con.retrieveDatasets([retrieveInfo: false])
            // Drivers without schema support put every table under one synthetic node instead.
            def isSchemas = con.currentJDBCDriver.isSupport(Driver.Support.SCHEMA)
            if (isSchemas) {
                /* Получаем список схем */
                def schemas = list.findAll{it.schemaName != null }.collect { table -> table.schemaName }.unique(true)
                        .sort(true) { a, b -> a.toLowerCase() <=> b.toLowerCase() }
                // Null schema names were filtered out, so each distinct non-null schema gets
                // exactly one node.
                schemas.each { schemaName ->
                    data << new SelectTable(schemaName, schemaName, "SCHEMA", null)
                }

                /* Группируем списки таблиц с одной схемы под узлом схемы */
                list.sort(true) { table -> table.schemaName }
                // Starting from "" forces a node lookup on the first table; a table whose schema
                // is null finds no node and raises ExceptionRepository.
                String curSchemaName = ""
                SelectTable curSchemaNode
                list.each { table ->
                    def schemaName = table.schemaName
                    if (curSchemaName != schemaName) {
                        curSchemaNode = data.find { node -> node.id == schemaName }
                        if (curSchemaNode == null) throw new ExceptionRepository("Scheme \"$schemaName\" not found")
                        curSchemaName = schemaName
                    }
                    def tableName = table.tableName
                    def typeObject = (table instanceof ViewDataset) ? "VIEW" : "TABLE"
                    def repTableName = Repository.Table2ObjectName(tableName).trim()
                    // Tables whose converted name is blank are skipped.
                    if (repTableName.length() > 0) {
                        // For example, root group "src" and converted name "orders" give
                        // "src:orders".
                        def objectName = "${rootGroupName}:$repTableName"
                        try {
                            if (repository.getl.findDataset(objectName) == null) {
                                curSchemaNode.data << new SelectTable("$schemaName:$repTableName", tableName, typeObject, schemaName)
                            }
                        }
                        catch (Exception e) {
                            // Any failure in the repository lookup is rethrown with both the
                            // object name and the source table named.
                            throw new ExceptionRepository("Can not process object \"$objectName\" with table \"$schemaName\".\"$tableName\": ${e.message}")
                        }
                    }
                }
            }
            else {
                // Here a child's id is the full repository object name, while in the schema branch
                // it is "schema:name".
                def schema = new SelectTable("tables", "tables", "SCHEMA")
                data << schema
                list.each { table ->
                    def tableName = table.tableName
                    def typeObject = (table instanceof ViewDataset) ? "VIEW" : "TABLE"
                    def repTableName = Repository.Table2ObjectName(tableName)
                    def objectName = "${rootGroupName}:$repTableName"
                    if (repository.getl.findDataset(objectName) == null)
                        schema.data << new SelectTable(objectName, tableName, typeObject)
                }
            }

            /* сортировка по наименованию таблиц внутри схемы */
            data.each { schema ->
                schema.data.sort(true) { a, b -> a.value.toLowerCase() <=> b.value.toLowerCase() }
            }
        }
        finally {
            // Only the clone is disconnected, even when building fails.
            con.connected = false
        }
    }
}
