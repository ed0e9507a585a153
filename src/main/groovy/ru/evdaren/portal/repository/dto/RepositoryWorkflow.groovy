package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.RepositoryObject

/** DTO to save workflow info */
class RepositoryWorkflow extends RepositoryObject {
    /** Workflow description */
    String description
}
