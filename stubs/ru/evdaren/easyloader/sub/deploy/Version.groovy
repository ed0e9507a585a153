/*
 * Stand-in for the easyloader class ru.evdaren.easyloader.sub.deploy.Version, written from this
 * project's callers: the version of the loader program.
 */
package ru.evdaren.easyloader.sub.deploy

class Version {
    static public final Version instance = new Version()

    /** Loader version */
    final String version = '1.0.0-stand-in'
}
