/*
 * Stand-in for the device's container ("persona") framework, which SDK 35 does not have: the
 * container states that the agent names.
 */
package android.content.pm;

public enum PersonaState {
    ACTIVE,
    LOCKED,
    SUPER_LOCKED,
    LICENSE_LOCKED,
    ADMIN_LOCKED,
    ADMIN_LICENSE_LOCKED,
    TIMA_COMPROMISED,
    TERMINUS,
    DELETING,
    CONTAINER_APPS_URGENT_UPDATE
}
