/*
 * Stand-in for GETL 4 (getl.deploy.Version), written from this project's callers: a singleton
 * that reports the GETL version shown among the component versions.
 */
package getl.deploy

/**
 * GETL version
 */
class Version {
    /** Single instance */
    static final Version instance = new Version()

    /** Version text */
    final String version = '4.0.0-stand-in'
}
