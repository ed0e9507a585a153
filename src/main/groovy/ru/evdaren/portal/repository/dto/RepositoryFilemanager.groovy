/*
 * Describes a file manager entry by type, path and description.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.RepositoryObject

class RepositoryFilemanager extends  RepositoryObject {
    // Тип коннекта
    String type
    String path
    String description

    /**
     * Answers true unconditionally.
     */
    @Override
    Boolean usedEnv() {
        return true
    }
}
