/*
 * Stand-in for GETL 4 (getl.jdbc.Sequence), written from this project's callers: a database
 * sequence object of the repository, its settings in params.
 */
package getl.jdbc

import getl.lang.sub.GetlRepository

class Sequence implements GetlRepository { }
