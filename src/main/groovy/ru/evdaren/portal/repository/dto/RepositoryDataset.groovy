/*
 * Describes a repository dataset by type, dataset text, connection name, connection and dataset
 * kinds from Repository enums, and description.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.engine.Repository
import ru.evdaren.portal.repository.sub.RepositoryObject

/**
 * Объект репозитория,
 */
class RepositoryDataset extends  RepositoryObject {
    // Тип коннекта
    String type
    String dataset
    String connection
    Repository.TypeConnections typeConnection
    Repository.TypeDatasets typeDataset
    String description
}
