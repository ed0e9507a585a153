/*
 * Adds only a connection name and description to the RepositoryObject base.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.RepositoryObject

class RepositorySetOfTable extends  RepositoryObject {
    String connection
    String description
}
