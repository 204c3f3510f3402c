/*
 * Defines a server contract that returns pure-parallel slots for a proposal number, along with the
 * two serializable value types it hands back. Each PrimeVisit holds a list of PureParallelSlot
 * objects, and each slot points back to its visit, so the serialized graph is circular. Identity
 * for both types rests on derived string ids: the visit id packs the program, observation and
 * visit numbers, and a slot id appends its pointing sequence number to that. Slot ids are
 * transient and are rebuilt by the readObject hooks of both classes after deserialization.
 */
package edu.belsavel.apt.jwst;

import edu.belsavel.apt.Server;
import edu.belsavel.util.angle.Angle;
import edu.belsavel.util.coords.Coords;
import edu.belsavel.util.coords.CoordsConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface PureParallelSlotServer extends Server {
	
	public Collection<PureParallelSlot> findPureParallelSlots(Integer iProposalNumber);
	
	
	/**
	 * Two slots are equal when their slot_id strings match, so equality and hashing ignore status,
	 * offsets and every other field.
	 */
	public static class PureParallelSlot implements Serializable {
		
		public enum PureParallelSlotStatus {
			ASSIGNED,
			ATTACHED,
			AVAILABLE,
			UNAVAILABLE
		}

		private static final long serialVersionUID = 1L;
		
		public final PureParallelSlotStatus status;
		public final PrimeVisit visit;
		public final int pointing_sequence_number;
		public final int external_parallel_slot_duration;
		public final double v2;
		public final double v3;
		@Deprecated
		public final float lat;
		public final float idealX;
		public final float idealY;  

		public final int dither_point_index;
		public final int exposure_spec_order_number;
		public final int mosaic_tile_order_number;
		public final int target_order_number;

		public final float max_data_rate;

		//slot_id is transient because it is redundant data for the client
		//it is available when deserialized on the server side.
		public transient String slot_id;

		public PureParallelSlot(PrimeVisit iVisit, int iPointingSequenceNumber, int iExternalSlotDuration, double v2, double v3, float iIdealX, float iIdealY, PureParallelSlotStatus iStatus, 
		                        int iDitherPointIndex, int iExpSpecOrderNumber, int iMosaicTileOrderNumber, int iTargetOrderNumber, float iMaxDataRate) {
			visit = iVisit;
			pointing_sequence_number = iPointingSequenceNumber;
			external_parallel_slot_duration = iExternalSlotDuration;
			this.v2 = v2;
			this.v3 = v3;
			// The visit is dereferenced here, so a null visit throws at construction; the latitude
			// is computed from the visit's ra and dec.
			lat = visit.getGalacticLatitude();
			idealX = iIdealX;
			idealY = iIdealY;
			status = iStatus;
			dither_point_index = iDitherPointIndex;
			exposure_spec_order_number = iExpSpecOrderNumber;
			mosaic_tile_order_number = iMosaicTileOrderNumber;
			target_order_number = iTargetOrderNumber;
			this.max_data_rate = iMaxDataRate;
			// The pointing number is zero-padded to four digits; for example, visit id 01234005002
			// with pointing 7 gives 01234005002_0007.
			slot_id = String.format("%s_%04d", visit.visit_id, pointing_sequence_number);
		}

		private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			// slot_id is transient, so it is rebuilt here from the deserialized visit and pointing
			// sequence number. This must follow defaultReadObject, and without it equals and
			// hashCode would dereference a null slot_id. A slot read within its visit's slots list
			// sees no visit_id yet; the visit rebuilds its id once read.
			slot_id = String.format("%s_%04d", visit.visit_id, pointing_sequence_number);

		}

		public String toString() {
			return "Pure Parallel Slot: " + slot_id;
		}

		public boolean equals(Object iSlot) {
			return (iSlot instanceof PureParallelSlot && slot_id.equals(((PureParallelSlot)iSlot).slot_id));
		}

		public int hashCode() {
			return slot_id.hashCode();
		}
	}
	
	
	public static class PrimeVisit implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public final String visit_id;
		/**
		 * The list is final but mutable; constructing a slot does not add it here, so callers
		 * append slots through addSlot, which does not check for duplicates.
		 */
		public final List<PureParallelSlot> slots = new ArrayList<PureParallelSlot>();
		public final int program;
		public final int observation;
		public final int visit;
		public final StatusServer.JwstVisitStatus status;
		public final float data_volume;
		public final int number_of_scas;
		public final int scheduling_duration;
		public final int slew_duration;
		
		public final String prime_si;
		public final String serial_si;
		public final String parallel_si;
		
		
		private final float ra;
		private final float dec;
		
		public final Set<String>sameOrientWith;

		/**
		 * The set passed in is stored as given, not copied.
		 */
		public PrimeVisit(int iProgram, int iObservation, int iVisit, StatusServer.JwstVisitStatus iVisitStatus, float iDataVolume,
		                  int iNumScas, int iSchedulingDur, int iSlewDur, String iPrimeSI, String iSerialSI,
		                  String iParallelSI, float iRa, float iDec, Set<String>iSameOrientedWith) {
			program = iProgram;
			observation = iObservation;
			visit = iVisit;
			status = iVisitStatus;
			data_volume = iDataVolume;
			number_of_scas = iNumScas;
			scheduling_duration = iSchedulingDur;
			slew_duration = iSlewDur;
			// Interning makes repeated instrument names share one String instance; a null name
			// stays null.
			prime_si = (iPrimeSI != null ? iPrimeSI.intern() : null);
			serial_si = (iSerialSI != null ? iSerialSI.intern() : null);
			parallel_si = (iParallelSI != null ? iParallelSI.intern() : null);
			ra = iRa;
			dec = iDec;
			sameOrientWith = iSameOrientedWith;
			// Each number is zero-padded to a fixed width; program 1234, observation 5 and visit 2
			// give 01234005002.
			visit_id = String.format("%05d%03d%03d", program, observation, visit);
		}
		
		public float getRa() {
			return ra;
		}
		
		public float getDec() {
			return dec;
		}

		public void addSlot(PureParallelSlot iSlot) {
			slots.add(iSlot);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			// The slots list is read before visit_id, so its slots' ids are rebuilt here
			for (PureParallelSlot lSlot : slots) {
				lSlot.slot_id = String.format("%s_%04d", visit_id, lSlot.pointing_sequence_number);
			}
		}

		/**
		 * Equality and hashing use only visit_id, so visits with the same program, observation and
		 * visit numbers match even if their slots or status differ.
		 */
		public boolean equals(Object iVisit) {
			return (iVisit instanceof PrimeVisit && visit_id.equals(((PrimeVisit)iVisit).visit_id));
		}

		public int hashCode() {
			return visit_id.hashCode();
		}
		
		/**
		 * Converts the stored ra and dec, treated as degrees, to galactic coordinates on every
		 * call and narrows the latitude to float.
		 */
		public float getGalacticLatitude() {
			Coords equatorial = new Coords(Angle.degrees(ra), Angle.degrees(dec));
			return (float)CoordsConverter.equatorialToGalactic(equatorial).lat().inDegrees();
		}

		/**
		 * Same conversion as above, but into the ecliptic frame.
		 */
		public float getEclipticLatitude() {
			Coords equatorial = new Coords(Angle.degrees(ra), Angle.degrees(dec));
			return (float)CoordsConverter.equatorialToEcliptic(equatorial).lat().inDegrees();
		}
	}
}
