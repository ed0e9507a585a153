/*
 * Node of a schema and table selection tree. A schema node gets an empty child list, while a table
 * node gets no list and keeps its raw name.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.SelectObject

class SelectTable extends SelectObject {

    SelectTable() { }

    /**
     * Tabs and line breaks in value become spaces for the shown label, but tableName keeps the raw
     * value, so "a\nb" shows as "a b".
     */
    SelectTable(String id, String value, String typeObject, String schemaName = null) {
        // schemas get an empty child list, tables have none
        super(id, value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' '),
                (typeObject == 'SCHEMA') ? [] : null)
        this.typeObject = typeObject
        this.schemaName = schemaName
        if (typeObject != 'SCHEMA') {
            this.tableName = value
        }
    }
    String typeObject
    String schemaName
    String tableName

    /**
     * Narrows the inherited child list to SelectTable elements.
     */
    @Override
    List<SelectTable> getData() {
        return super.getData() as List<SelectTable>
    }

    void setData(List<SelectTable> val) {
        super.data = val
    }
}
