/*
 * Stand-in for the device's container ("persona") framework, which SDK 35 does not have: the
 * members that the agent calls, plus addPersona/removePersona for the device stand-in.
 */
package android.os;

import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaNewEvent;
import android.content.pm.PersonaState;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps containers by id in a sorted map, each with a StateManager whose fireEvent sets the
 * event's target state and then tells a copy of its observers outside the lock.
 */
public class PersonaManager {

    private final TreeMap<Integer, StateManager> mPersonas = new TreeMap<Integer, StateManager>();

    /* container user ids are 100..200 */
    public static boolean isKnoxId(int id) {
        return id >= 100 && id <= 200;
    }

    public synchronized void addPersona(int id, PersonaState state) {
        mPersonas.put(id, new StateManager(state));
    }

    public synchronized void removePersona(int id) {
        mPersonas.remove(id);
    }

    public synchronized List<PersonaInfo> getPersonas(boolean excludeDying) {
        List<PersonaInfo> personas = new ArrayList<PersonaInfo>();
        for (Integer id : mPersonas.keySet()) {
            if (!excludeDying || !mPersonas.get(id).inState(PersonaState.DELETING))
                personas.add(new PersonaInfo(id));
        }
        return personas;
    }

    public synchronized int[] getPersonaIds() {
        int[] ids = new int[mPersonas.size()];
        int i = 0;
        for (Integer id : mPersonas.keySet())
            ids[i++] = id;
        return ids;
    }

    public synchronized boolean exists(int id) {
        return mPersonas.containsKey(id);
    }

    public synchronized StateManager getStateManager(int id) {
        return mPersonas.get(id);
    }

    /* brings the user's home screen to the front */
    public synchronized boolean launchPersonaHome(int id) {
        return id == UserHandle.USER_OWNER || exists(id);
    }

    /**
     * A container's state; an event moves it and tells the container's observers.
     */
    public static class StateManager {
        private PersonaState mState;
        private final List<AbstractPersonaObserver> mObservers = new ArrayList<AbstractPersonaObserver>();

        StateManager(PersonaState state) {
            mState = state;
        }

        public synchronized boolean inState(PersonaState state) {
            return mState == state;
        }

        public synchronized PersonaState getState() {
            return mState;
        }

        public PersonaState fireEvent(PersonaNewEvent event) {
            PersonaState oldState;
            List<AbstractPersonaObserver> observers;
            synchronized (this) {
                oldState = mState;
                mState = event.getTargetState();
                observers = new ArrayList<AbstractPersonaObserver>(mObservers);
            }
            for (AbstractPersonaObserver observer : observers)
                observer.onStateChange(event.getTargetState(), oldState);
            return event.getTargetState();
        }

        public synchronized void addObserver(AbstractPersonaObserver observer) {
            mObservers.add(observer);
        }

        public synchronized void removeObserver(AbstractPersonaObserver observer) {
            mObservers.remove(observer);
        }
    }
}
