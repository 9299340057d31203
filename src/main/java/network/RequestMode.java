/*
 * Names the credential scope of a request, which PermissionChecker checks against the session's
 * modules.
 */
package network;

/** Which credentials a request carries: HYBRID sends the session token; USER is the user module's scope. */
public enum RequestMode {
    HYBRID,
    USER
}
