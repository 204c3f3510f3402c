/*
 * Keeps a per-instance online flag that is false until a shared timer first calls the subclass's
 * ping, 30 seconds after construction, and then again every 30 seconds.
 */
package edu.belsavel.apt;

import edu.belsavel.CoSI.CosiBoolean;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Connection {

    private CosiBoolean fOnLine = new CosiBoolean(false);
    private int fPingRate = 30000;
    private static Timer sTimer = new Timer();

    public Connection() {
        sTimer.schedule(new TimerTask() {

            public void run() {
                fOnLine.set(ping());
            }
        }, fPingRate, fPingRate);
    }

    public abstract boolean ping();

    public boolean isOnLine() {
        return fOnLine.get();
    }
}
