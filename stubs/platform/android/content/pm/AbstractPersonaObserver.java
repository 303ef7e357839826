/*
 * Stand-in for the device's container ("persona") framework, which SDK 35 does not have: an
 * observer of one container's state, registered on construction.
 */
package android.content.pm;

import android.content.Context;
import android.os.PersonaManager;

public abstract class AbstractPersonaObserver {
    private final PersonaManager.StateManager mStateManager;

    public AbstractPersonaObserver(Context context, int containerId, int observerBitmap) {
        PersonaManager pm = (PersonaManager) context.getSystemService("persona");
        mStateManager = pm.getStateManager(containerId);
        if (mStateManager != null)
            mStateManager.addObserver(this);
    }

    public void unregisterPersonaObserver() {
        if (mStateManager != null)
            mStateManager.removeObserver(this);
    }

    public abstract void onStateChange(PersonaState newState, PersonaState oldState);

    public abstract void onKeyGuardStateChanged(boolean state);

    public abstract void onSessionExpired();
}
