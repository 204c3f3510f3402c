/*
 * Connects over telnet to a Horizons server, looks up one minor body by its identifier and scrapes
 * its orbital elements from the text the server prints. queryHorizons opens a fresh session and
 * runs searchHorizons to send the lookup and answer the prompts. Then queryComet or queryAsteroid
 * scans the same input stream for each element label in turn and reads the token after it. All
 * helpers share the telnet connection and its two stream fields, so queries are serialized and the
 * session is closed in a finally block. The result maps each element found to its raw text;
 * elements not seen are absent.
 */
package edu.belsavel.apt.horizons.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * The HorizonsTelnetClient is a telnet client designed to connect with JPL's Horizons service and
 * grab orbital elements for a comet or asteroid, given an SPK ID.
 */
@Deprecated
public class HorizonsTelnetClient {
	/**
	 * Host and port can be overridden with the horizons.telnet.host and horizons.telnet.port
	 * system properties; both are read once, when the class loads.
	 */
	public static final String HOST = System.getProperty("horizons.telnet.host", "horizons.jpl.nasa.gov");
	public static final int PORT = Integer.getInteger("horizons.telnet.port", 6775);
	/**
	 * Returned by readUntil when the stream ends before a space or line feed closes the token; any
	 * characters already collected are dropped.
	 */
	public static final String NOT_FOUND = "";
	/**
	 * One connection per instance, reused across queries; dataIn and dataOut are reassigned on
	 * each startTelnetSession.
	 */
	private TelnetClient telnet = new TelnetClient();
	private InputStream dataIn;
	private PrintStream dataOut;
	
	/**
	 * Selects which element set queryHorizons scans for.
	 */
	public enum HorizonsMinorBodyType {
		ASTEROID,
		COMET
	}
	
	/**
	 * Drops any connection still open from an earlier query before connecting. The stream fields
	 * are reassigned after connect so later reads and writes go through the new connection.
	 */
	private void startTelnetSession() throws IOException {  	
		if(telnet.isConnected()) { telnet.disconnect(); }
		telnet.connect(HOST, PORT);
		dataIn = telnet.getInputStream();
		dataOut = new PrintStream(telnet.getOutputStream());
	}
	
	/**
	 * Errors are printed, not thrown, because this runs in the finally block of queryHorizons,
	 * where a throw would replace the query's own exception.
	 */
	private void disconnectTelnetSession() {
		try {
			telnet.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (dataIn != null) { dataIn.close(); }
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * println appends the platform line separator, which submits the line as a command.
	 * PrintStream records I/O failures internally instead of throwing, so the catch only reports
	 * runtime exceptions, such as a null dataOut before any session has started.
	 */
	private void write(String value) {
		try {
			dataOut.println(value);
			dataOut.flush(); 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Reads one token: leading spaces, CRs and LFs are skipped, then characters are collected
	 * until a space or LF, which is consumed but not returned. For input "  0.0489 IN=" it returns
	 * "0.0489" and leaves the stream at "IN=".
	 */
	private String readUntil() throws IOException {
		int data = dataIn.read();
		StringBuffer buffer = new StringBuffer();
		
		// Skip leading spaces and line breaks
		while(data != -1 && (data == ' ' || data == '\r' || data == '\n')) {
			data = dataIn.read();
		}
		
		while(data != -1) {
			if((data == ' ') || (data == '\n'))	return buffer.toString();	
			buffer.append((char)data);
			data = dataIn.read();
		} 
		
		return NOT_FOUND;
	}	

	
	// Scans the input for pattern; stops and rewinds if untilPattern shows up first. A read error
	// is thrown, not taken for a missing pattern.
	private boolean expectUntil(String pattern, String untilPattern) throws IOException {
		StringBuffer dataBuffer = new StringBuffer();
		try {
			// The mark is the reset point for every false return. A true return leaves the stream
			// just after the last pattern character, so readUntil can pick up the value that
			// follows.
			dataIn.mark(0);
			int data = dataIn.read();
			boolean shouldRead = true;
			
			// A null or empty untilPattern turns off the stop check, so the scan only ends on a
			// match or at end of stream.
			boolean useUntilPattern = (untilPattern != null) && (!untilPattern.isEmpty());
			while (data != -1) {
				if(useUntilPattern) {
					// Each character taken in the outer loop is checked against the stop pattern
					// before the pattern test, so if both end on the same character the stop
					// pattern wins. With "<cr>: " the last six buffered characters are compared
					// after each append.
					dataBuffer.append((char)data);
					if(dataBuffer.length() >= untilPattern.length()) {
						String lastChars = dataBuffer.substring(dataBuffer.length() - untilPattern.length());
						if (lastChars.equals(untilPattern)) { 
							dataIn.reset();
							return false; 
						}
					}
				}
				shouldRead = true;
				// On the first character of pattern, the rest is read directly. On a mismatch,
				// shouldRead is cleared so the mismatching character is tested again as a fresh
				// start without another read. Example: pattern "EC=" over "EEC=" fails on the
				// second E, retries it, and matches.
				if (pattern.charAt(0) == (char)data) {
					for (int i = 1; i < pattern.length(); i++) {
						data = dataIn.read();
						// End of stream in the middle of the pattern counts as not found.
						if(data == -1) {
							dataIn.reset();
							return false;
						}
						if (pattern.charAt(i) != (char)data) {
							shouldRead = false;
							break;
						}
						if (i == pattern.length()-1) { return true; }
					}
				}
				if(shouldRead) data = dataIn.read();
			}
			// Reached only at end of stream without a match.
			dataIn.reset();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return false;
	}
	
	/**
	 * With no stop pattern this returns false only at end of stream; every caller ignores the
	 * result.
	 */
	private boolean expect(String pattern) throws IOException {
		return expectUntil(pattern, "");
	}
	
	/**
	 * Sends the designation lookup, accepts the continue prompt with an empty line, then checks
	 * whether a list of matching bodies appears before the next "<cr>: " prompt. When it does, the
	 * chosen record number is sent with a trailing semicolon, followed by an empty line. When it
	 * does not, expectUntil has reset the stream and the element scan starts from that mark.
	 */
	private void searchHorizons(String spkId) throws IOException {
		expect("Horizons> ");
		write("DES= " + spkId);
		expect("Continue [ <cr>=yes, n=no, ? ] : ");
		write("");
		boolean hasMultipleRecords = 
				expectUntil("Matching small-bodies:", "<cr>: ");
		if (hasMultipleRecords) {
			try {
				String recordId = parseMultipleRecords();
				expect("<cr>: ");
				write(recordId + ";");
				write("");
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Skips to the dashed separator, takes the first token below it as a record number, then
	 * probes for each next consecutive number until the "<cr>:" prompt. Each miss resets, so the
	 * caller can still find the prompt. For a list starting at 1000001 where 1000002 and 1000003
	 * appear but 1000004 does not, it returns "1000003". A non-numeric first token throws
	 * NumberFormatException.
	 */
	private String parseMultipleRecords() throws IOException {
		expect("-------------------------");
		String mostRecentRecord = readUntil();
		int recordInt = Integer.parseInt(mostRecentRecord);
		
		// Check for additional consecutively numbered records and keep the highest one.
		recordInt++;
		while(expectUntil(String.valueOf(recordInt), "<cr>:")) {
			mostRecentRecord = String.valueOf(recordInt);
			recordInt++;
		}
		return mostRecentRecord;
	}
	
	/**
	 * Synchronized because every helper shares this instance's connection and stream fields. The
	 * session is closed in finally even when parsing throws. A null type fails at the switch with
	 * NullPointerException, so the default branch is not reached by the two current constants.
	 */
	public synchronized Map<HorizonsOrbitalElements, String> queryHorizons(
			String iSpkId, 
			HorizonsMinorBodyType iType) 
					throws NumberFormatException, IOException 
	{
		Map<HorizonsOrbitalElements, String> result;
		try {
			startTelnetSession();
			
			switch(iType) {
			case ASTEROID:
				result = queryAsteroid(iSpkId);
				break;
			case COMET:
				result = queryComet(iSpkId);
				break;
			default:
				throw new IllegalArgumentException("\"" + iType.toString() 
						+ "\" is not a legal Horizons Minor Body Type.");
			}
		} finally {
			disconnectTelnetSession();
		}

		return result;
	}
	

	/**
	 * Labels are searched in a fixed order, and each match moves the stream forward past it, so a
	 * label printed before an earlier matched one is not found. Each search stops at the "<cr>: "
	 * prompt and resets on a miss, leaving later labels free to match. SOLUTION_DATE is matched by
	 * its mapping alone; the others have "=" appended.
	 */
	private Map<HorizonsOrbitalElements, String> queryComet(String spkId)
			throws NumberFormatException, IOException {
		searchHorizons(spkId);
		Map<HorizonsOrbitalElements, String> orbElemsMap = new HashMap<>();
		
		if (expectUntil(HorizonsOrbitalElements.SOLUTION_DATE.getHorizonsMapping(), "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.SOLUTION_DATE, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.EPOCH.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.EPOCH, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.ECCENTRICITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.ECCENTRICITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.PERIHELION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.PERIHELION, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.TIME_OF_PERIHELION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.TIME_OF_PERIHELION, readUntil());
		}
		
		if(expectUntil(HorizonsOrbitalElements.LONGITUDE_OF_ASCENDING_NODE.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.LONGITUDE_OF_ASCENDING_NODE, readUntil());
		} 
		
		// The label is tried without and then with a space before "="; the second try starts from
		// the same mark because the first one reset.
		if(expectUntil(HorizonsOrbitalElements.ARG_PERIHELION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.ARG_PERIHELION, readUntil());
		} else if (expectUntil(HorizonsOrbitalElements.ARG_PERIHELION.getHorizonsMapping() + " =", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.ARG_PERIHELION, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.INCLINATION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.INCLINATION, readUntil());
		}
				
		// The trailing space is part of the pattern, so the spacing must match exactly; readUntil
		// would skip that space anyway.
		if (expectUntil(HorizonsOrbitalElements.AMRAT_NONGRAVITY.getHorizonsMapping() + "= ", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.AMRAT_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.DELAY_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.DELAY_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.RADIAL_NONGRAVITY_ACCELERATION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.RADIAL_NONGRAVITY_ACCELERATION, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.VELOCITY_VECTOR_ACCELERATION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.VELOCITY_VECTOR_ACCELERATION, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.ACCELERATION_PERPENDICULAR.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.ACCELERATION_PERPENDICULAR, readUntil());
			
		}
		
		if (expectUntil(HorizonsOrbitalElements.NORMALIZATION_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.NORMALIZATION_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.K_EXPONENT_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.K_EXPONENT_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.SCALING_LAW_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.SCALING_LAW_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.N_EXPONENT_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.N_EXPONENT_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.SCALING_OR_SUBLIMATION_RADIUS_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.SCALING_OR_SUBLIMATION_RADIUS_NONGRAVITY, readUntil());
		}
		
		// Waits for the closing prompt and answers it with an empty line; queryHorizons then
		// closes the connection.
		expect("<cr>: ");
		write("");
		
		return orbElemsMap;
	}
	
	
	/**
	 * Same label-by-label scan as queryComet, but with SEMI_MAJOR_AXIS and MEAN_ANOMALY instead of
	 * PERIHELION, TIME_OF_PERIHELION and DELAY_NONGRAVITY; again, the order decides which labels
	 * can still be found.
	 */
	private Map<HorizonsOrbitalElements, String> queryAsteroid(String spkId)
			throws NumberFormatException, IOException {
		searchHorizons(spkId);
		Map<HorizonsOrbitalElements, String> orbElemsMap = new HashMap<>();
		
		if (expectUntil(HorizonsOrbitalElements.SOLUTION_DATE.getHorizonsMapping(), "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.SOLUTION_DATE, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.EPOCH.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.EPOCH, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.ECCENTRICITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.ECCENTRICITY, readUntil());
		}
		
		if(expectUntil(HorizonsOrbitalElements.LONGITUDE_OF_ASCENDING_NODE.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.LONGITUDE_OF_ASCENDING_NODE, readUntil());
		} 
		
		if(expectUntil(HorizonsOrbitalElements.ARG_PERIHELION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.ARG_PERIHELION, readUntil());
		} else if (expectUntil(HorizonsOrbitalElements.ARG_PERIHELION.getHorizonsMapping() + " =", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.ARG_PERIHELION, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.INCLINATION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.INCLINATION, readUntil());
		}
		
		// Like W, the label A is tried as "A=" and then as "A =".
		if (expectUntil(HorizonsOrbitalElements.SEMI_MAJOR_AXIS.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.SEMI_MAJOR_AXIS, readUntil());
		} else if (expectUntil(HorizonsOrbitalElements.SEMI_MAJOR_AXIS.getHorizonsMapping() + " =", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.SEMI_MAJOR_AXIS, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.MEAN_ANOMALY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.MEAN_ANOMALY, readUntil());
		}
		
		// Two trailing spaces here against one in queryComet; a differing space count makes the
		// label a miss.
		if (expectUntil(HorizonsOrbitalElements.AMRAT_NONGRAVITY.getHorizonsMapping() + "=  ", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.AMRAT_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.RADIAL_NONGRAVITY_ACCELERATION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.RADIAL_NONGRAVITY_ACCELERATION, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.VELOCITY_VECTOR_ACCELERATION.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.VELOCITY_VECTOR_ACCELERATION, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.ACCELERATION_PERPENDICULAR.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.ACCELERATION_PERPENDICULAR, readUntil());
			
		}
		
		if (expectUntil(HorizonsOrbitalElements.NORMALIZATION_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.NORMALIZATION_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.K_EXPONENT_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.K_EXPONENT_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.SCALING_LAW_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.SCALING_LAW_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.N_EXPONENT_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.N_EXPONENT_NONGRAVITY, readUntil());
		}
		
		if (expectUntil(HorizonsOrbitalElements.SCALING_OR_SUBLIMATION_RADIUS_NONGRAVITY.getHorizonsMapping() + "=", "<cr>: ")) {
			orbElemsMap.put(HorizonsOrbitalElements.SCALING_OR_SUBLIMATION_RADIUS_NONGRAVITY, readUntil());
		}
		
		expect("<cr>: ");
		write("");
		
		return orbElemsMap;
	}
	
	
	/**
	 * Each constant carries the label text that marks its value in the server output; queryComet
	 * and queryAsteroid append "=" to every mapping except SOLUTION_DATE to build their search
	 * patterns.
	 */
	public enum HorizonsOrbitalElements {

		SOLUTION_DATE("Soln.date:"),
		PERIHELION("QR"),
		TIME_OF_PERIHELION("TP"),
		SEMI_MAJOR_AXIS("A"),
		ECCENTRICITY("EC"),
		INCLINATION("IN"),
		LONGITUDE_OF_ASCENDING_NODE("OM"),
		ARG_PERIHELION("W"),
		MEAN_ANOMALY("MA"),
		EPOCH("EPOCH"),
		AMRAT_NONGRAVITY("AMRAT"),
		DELAY_NONGRAVITY("DT"),
		RADIAL_NONGRAVITY_ACCELERATION("A1"),
		VELOCITY_VECTOR_ACCELERATION("A2"),
		ACCELERATION_PERPENDICULAR("A3"),
		NORMALIZATION_NONGRAVITY("ALN"),
		K_EXPONENT_NONGRAVITY("NK"),
		SCALING_LAW_NONGRAVITY("NM"),
		N_EXPONENT_NONGRAVITY("NN"),
		SCALING_OR_SUBLIMATION_RADIUS_NONGRAVITY("R0");
		
		private String horizonsMapping;
		
		private HorizonsOrbitalElements(String iMapping) {
			horizonsMapping = iMapping;
		}
		
		public String getHorizonsMapping() {
			return horizonsMapping;
		}		
	}	
}
