/*
 * Declares an exception subclass of ExceptionGETL that adds no members and takes all its parent's
 * constructors through @InheritConstructors.
 */
package ru.evdaren.portal.repository.exceptions

import getl.exception.ExceptionGETL
import groovy.transform.InheritConstructors

@InheritConstructors
class ExceptionRepository extends ExceptionGETL {
}
