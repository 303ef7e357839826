/*
 * Stand-in for the device's container ("persona") framework, which SDK 35 does not have: the
 * events that the agent fires, each with the state that it moves a container to.
 */
package android.content.pm;

public enum PersonaNewEvent {
    USER_LOCK(PersonaState.LOCKED),
    USER_UNLOCK(PersonaState.ACTIVE),
    ADMIN_LOCK(PersonaState.ADMIN_LOCKED),
    LICENSE_LOCK(PersonaState.LICENSE_LOCKED),
    REMOVE(PersonaState.DELETING),
    URGENT_UPDATE(PersonaState.CONTAINER_APPS_URGENT_UPDATE);

    private final PersonaState mTargetState;

    PersonaNewEvent(PersonaState targetState) {
        mTargetState = targetState;
    }

    public PersonaState getTargetState() {
        return mTargetState;
    }
}
