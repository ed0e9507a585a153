/*
 * Pairs source and destination file manager names with a description.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.RepositoryObject

class RepositoryReferenceFile extends  RepositoryObject {
    String sourcemanager
    String destmanager
    String description
}
