/*
 * Stand-in for GETL 4 (getl.exception.ExceptionGETL), written from this project's callers: the
 * base exception of GETL errors. ExceptionRepository inherits its constructors.
 */
package getl.exception

/**
 * GETL error
 */
class ExceptionGETL extends Exception {
    ExceptionGETL() {
        super()
    }

    ExceptionGETL(String message) {
        super(message)
    }

    ExceptionGETL(String message, Throwable cause) {
        super(message, cause)
    }
}
