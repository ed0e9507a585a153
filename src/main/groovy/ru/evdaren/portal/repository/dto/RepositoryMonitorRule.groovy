/*
 * Describes a monitoring rule by table name, connection name and description.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.RepositoryObject

class RepositoryMonitorRule extends  RepositoryObject {

    String table
    String connection
    String description
}
