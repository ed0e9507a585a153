/*
 * Holds a repository entry's group, name, type and class; shown as group:name and identified as
 * type@group:name.
 */
package ru.evdaren.portal.repository.sub

/**
 * Объект репозитория
 */
class RepositoryObject {

    String groupname
    String objectname
    String typeObject
    String className
    Boolean used

    Boolean usedEnv () {
        return false
    }

    @Override
    String toString() {
        return groupname +':'+objectname
    }

    String getId () {
        "${typeObject}@${groupname}:${objectname}"
    }
}
