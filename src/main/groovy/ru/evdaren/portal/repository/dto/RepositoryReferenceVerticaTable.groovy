/*
 * Holds a connection name, schema name and description as plain properties.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.RepositoryObject

class RepositoryReferenceVerticaTable extends  RepositoryObject {
    String connection
    String schema
    String description
}
