/*
 * Checks that a method marked as a Cosi constraint runs once when its owner is initialized, and
 * then runs again only when a value it read through get changes.
 */
package edu.belsavel.CoSI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CosiTest {

    static class Watcher {
        final CosiBoolean fRead = new CosiBoolean(true);
        final CosiBoolean fUnread = new CosiBoolean(true);
        int fRuns;
        boolean fSeen;

        Watcher() {
            // Initialization runs the constraint once, which the test expects as the first run.
            Cosi.completeInitialization(this, Watcher.class);
        }

        @CosiConstraint
        private void constrain() {
            fRuns++;
            fSeen = fRead.get();
            // A read without dependencies, so setting fUnread must not run the constraint again.
            fUnread.getWithoutDependencies();
        }
    }

    @Test
    void constraintRunsAgainOnlyWhenAValueItReadChanges() {
        Watcher lWatcher = new Watcher();
        assertEquals(1, lWatcher.fRuns);

        lWatcher.fRead.set(false);
        assertEquals(2, lWatcher.fRuns);
        assertEquals(false, lWatcher.fSeen);

        lWatcher.fRead.set(false);   // no change
        lWatcher.fUnread.set(false); // not a dependency
        assertEquals(2, lWatcher.fRuns);
    }
}
