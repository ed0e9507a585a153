/*
 * Generic holder of a repository and an item list that starts empty; getData returns the list
 * itself, so callers fill it directly.
 */
package ru.evdaren.portal.repository.sub

import ru.evdaren.portal.repository.engine.Repository

abstract class SelectObjects<T extends SelectObject> {

    protected Repository repository
    private List<T> data

    SelectObjects (Repository rep) {
        repository = rep
        data = []
    }

    List<T> getData() {
        data
    }

    @Override
    String toString() {
        "Список из ${data.size()} объектов"
    }
}
