/*
 * Pairs a source connection name with a destination connection name, plus a description.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.RepositoryObject

class RepositoryMapTable  extends RepositoryObject {
    String sourceconnection
    String destconnection
    String description
}
