/*
 * Holds one node of a JSON tree, with its children in data and a link back to its parent node.
 */
package ru.evdaren.portal.repository.dto

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Структура дерева для json
 */
class RepositoryTree {
    String id
    String value //Наименование
    String groupName //наименование папки
    String typeObject
    List<RepositoryTree> data = [] //подчиненные таски

    /**
     * Kept out of the JSON so that serializing a child does not loop back through its parent.
     */
    @JsonIgnore
    RepositoryTree parent
/**
 * По умолчанию возвращаем id, если отдельно вызвали toString у объекта
 * @return id
 */
    @Override
    String toString() {
        return id
    }
}
