/*
 * Serializes a PrimeVisit holding one attached PureParallelSlot and reads it back, as the server
 * hands visits to the client. The copy's slot must keep its slot_id and equal the original.
 */
package edu.belsavel.apt.jwst;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Parallel slots as the server sends them to the client, serialized.
 */
class PureParallelSlotTest {

    @Test
    void slotsListedInTheirVisitKeepTheirIds() throws Exception {
        // Visit values 1234, 5, 2 and slot number 7 give "01234005002_0007": 1234 padded to five
        // digits, 5 and 2 to three, then 7 to four.
        PureParallelSlotServer.PrimeVisit lVisit = new PureParallelSlotServer.PrimeVisit(1234, 5, 2, StatusServer.JwstVisitStatus.FLIGHT_READY,
                1f, 4, 100, 10, "NIRCAM", null, "NIRISS", 10f, 20f, Set.of());
        // The slot is built with its visit as owner and then added to that visit's slot list.
        lVisit.addSlot(new PureParallelSlotServer.PureParallelSlot(lVisit, 7, 300, 1.0, 2.0, 0f, 0f,
                PureParallelSlotServer.PureParallelSlot.PureParallelSlotStatus.ATTACHED, 1, 1, 1, 1, 1f));
        ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
        try (ObjectOutputStream lOut = new ObjectOutputStream(lBytes)) {
            lOut.writeObject(lVisit);
        }
        try (ObjectInputStream lIn = new ObjectInputStream(new ByteArrayInputStream(lBytes.toByteArray()))) {
            PureParallelSlotServer.PrimeVisit lCopy = (PureParallelSlotServer.PrimeVisit) lIn.readObject();
            assertEquals("01234005002_0007", lCopy.slots.get(0).slot_id);
            assertEquals(lVisit.slots.get(0), lCopy.slots.get(0));
        }
    }
}
