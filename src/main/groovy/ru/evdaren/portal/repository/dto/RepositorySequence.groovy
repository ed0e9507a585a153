/*
 * Holds a sequence name, connection name and description as plain properties.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.RepositoryObject

class RepositorySequence extends  RepositoryObject {
    String sequence
    String connection
    String description
}
