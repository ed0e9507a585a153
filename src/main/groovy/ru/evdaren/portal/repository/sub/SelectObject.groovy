/*
 * Base for id/value items with an optional child list; toString joins id and value with a colon,
 * such as "a:b".
 */
package ru.evdaren.portal.repository.sub

abstract class SelectObject {

    String id
    String value
    protected List<SelectObject> data

    protected SelectObject() {
    }

    protected SelectObject(String id, String value, List<SelectObject> data) {
        this.id = id
        this.value = value
        this.data = data
    }

    protected List<SelectObject> getData () {
        data
    }

    @Override
    String toString() {
        "${id}:${value}"
    }
}
