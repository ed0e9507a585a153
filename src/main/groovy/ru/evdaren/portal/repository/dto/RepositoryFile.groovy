/*
 * Describes file metadata (type, timestamp, size), and uses an id joined from group and object
 * name as its string form.
 */
package ru.evdaren.portal.repository.dto

import java.sql.Timestamp

import ru.evdaren.portal.repository.sub.RepositoryObject

class RepositoryFile extends RepositoryObject {
    String typeFile
    Timestamp fileDate
    Long fileSize

    String toString() {
        return id
    }

    // Полное имя: группа и имя объекта через "/"
    String getId() {
        // Group 'reports' with object 'x.csv' gives 'reports/x.csv'; a null or empty group gives
        // just 'x.csv'.
        return "${(groupname != null && groupname.length() > 0) ? groupname + '/' : ''}${objectname}"
    }

}
