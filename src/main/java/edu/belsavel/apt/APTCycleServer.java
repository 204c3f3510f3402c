/*
 * Declares the server contract for listing a mission's observation cycles and the sortable cycle
 * record it returns.
 */
package edu.belsavel.apt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public interface APTCycleServer extends Server {

  public static record APTCycle(Integer cycle, Date startDate, Date endDate, boolean isActive) implements Comparable<APTCycle>, Serializable {
    private static final long serialVersionUID = 1;

    @Override
    public int compareTo(APTCycle iOtherCycle) {
      // Orders cycles by cycle number alone; dates and the active flag play no part, and a null
      // cycle number throws.
      return cycle.compareTo(iOtherCycle.cycle);
    }
  }

  List<APTCycle> lookupAPTCycles(APTServers.Mission iObservatory);
}
