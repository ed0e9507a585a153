/*
 * Describes a history point by source name and type, history table, save method and description.
 */
package ru.evdaren.portal.repository.dto

import ru.evdaren.portal.repository.sub.RepositoryObject

class RepositoryHistorypoint extends  RepositoryObject {
    String sourcename
    String sourcetype
    String historytable
    String savemethod
    String description
}
