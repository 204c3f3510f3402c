package edu.belsavel.CoSI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A boolean whose readers inside a constraint run again when it changes.
 */
public class CosiBoolean {

    private boolean fValue;
    private final Set<Runnable> fDependents = new LinkedHashSet<>();

    public CosiBoolean(boolean iValue) {
        fValue = iValue;
    }

    /**
     * Reads the value; inside a constraint, that constraint now depends on it.
     */
    public synchronized boolean get() {
        Runnable lConstraint = Cosi.running();
        if (lConstraint != null) {
            fDependents.add(lConstraint);
        }
        return fValue;
    }

    /**
     * Reads the value without making the running constraint depend on it.
     */
    public synchronized boolean getWithoutDependencies() {
        return fValue;
    }

    public void set(boolean iValue) {
        List<Runnable> lToRun;
        synchronized (this) {
            if (fValue == iValue) {
                return;
            }
            fValue = iValue;
            lToRun = new ArrayList<>(fDependents);
        }
        for (Runnable lConstraint : lToRun) {
            Cosi.run(lConstraint);
        }
    }
}
