/*
 * Stand-in for GETL 4 (getl.jdbc.HistoryPointManager), written from this project's callers: a
 * history point object of the repository, its settings in params.
 */
package getl.jdbc

import getl.lang.sub.GetlRepository

class HistoryPointManager implements GetlRepository { }
