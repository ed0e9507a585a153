/*
 * Describes a repository connection by type, path, connection kind and description, all plain
 * Groovy properties.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.engine.Repository
import ru.evdaren.portal.repository.sub.RepositoryObject

/**
 * Объект репозитория,
 */
class RepositoryConnection extends  RepositoryObject {
    // Тип коннекта
    String type
    String path
    Repository.TypeConnections typeConnection
    String description

    /**
     * Answers true unconditionally, unlike the dataset class beside it.
     */
    @Override
    Boolean usedEnv() {
        return true
    }
}
