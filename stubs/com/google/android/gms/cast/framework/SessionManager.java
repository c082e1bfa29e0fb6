// Stand-in for the Google Cast framework's SessionManager: the served play-services-cast-framework
// lacks members that PlaybackService calls (addCastStateListener) and no cast device exists here.
// Own code, written from this project's callers.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the session with the one stand-in cast device and tells the listeners, synchronously and
 * in order, how its connection goes.
 */
public class SessionManager {

    private final List<CastStateListener> listeners = new ArrayList<>();
    private CastSession currentSession;

    SessionManager() {
    }

    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Connects a session to the device (what MediaRouter does when its route is selected):
     * CONNECTING, then CONNECTED unless a listener ended the session meanwhile.
     */
    public void connectDevice() {
        if (currentSession != null) {
            return;
        }
        CastSession session = new CastSession();
        currentSession = session;
        notifyListeners(CastState.CONNECTING);
        if (currentSession == session) {
            session.setConnected(true);
            notifyListeners(CastState.CONNECTED);
        }
    }

    /**
     * Disconnects the current session, which stops the device; listeners hear NOT_CONNECTED.
     */
    public void endCurrentSession(boolean stopCasting) {
        // stopCasting is ignored and the device always stops, whereas the Cast framework stops the
        // receiver only when it is true.
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        currentSession = null;
        session.stop();
        session.setConnected(false);
        notifyListeners(CastState.NOT_CONNECTED);
    }

    private void notifyListeners(int state) {
        for (CastStateListener listener : new ArrayList<>(listeners)) {
            listener.onCastStateChanged(state);
        }
    }
}
