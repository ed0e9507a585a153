/*
 * Stand-in for GETL 4 (getl.data.Dataset), written from this project's callers: the base of
 * datasets; the name of its connection is kept in params.connection.
 */
package getl.data

import getl.lang.sub.GetlRepository

class Dataset implements GetlRepository {
    /** Connection of the dataset */
    Connection connection
    /** Fields */
    List<Field> field = []
}
