package edu.belsavel.CoSI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs constraint methods and records which values each one reads, so that a change to one of
 * those values runs the constraint again.
 */
public final class Cosi {

    private static final ThreadLocal<Runnable> sRunning = new ThreadLocal<>();

    private Cosi() {
    }

    /**
     * Runs each {@link CosiConstraint} method that iClass declares on iObject.
     */
    public static void completeInitialization(Object iObject, Class<?> iClass) {
        for (Method lMethod : iClass.getDeclaredMethods()) {
            if (lMethod.isAnnotationPresent(CosiConstraint.class)) {
                lMethod.setAccessible(true);
                run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lMethod.invoke(iObject);
                        } catch (IllegalAccessException | InvocationTargetException ex) {
                            throw new IllegalStateException("Constraint " + lMethod + " failed", ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs a constraint, recording it as the dependent of every value it reads.
     */
    static void run(Runnable iConstraint) {
        Runnable lOuter = sRunning.get();
        sRunning.set(iConstraint);
        try {
            iConstraint.run();
        } finally {
            sRunning.set(lOuter);
        }
    }

    static Runnable running() {
        return sRunning.get();
    }
}
