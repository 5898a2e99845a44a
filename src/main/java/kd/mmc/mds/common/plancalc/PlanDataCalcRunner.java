/*
 * Runner of one plan calculation, keyed by the calculation log's id and entity name. interrupt
 * marks that calculation as interrupted in this JVM; the calculation task itself runs in the
 * platform's scheduler.
 */
package kd.mmc.mds.common.plancalc;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PlanDataCalcRunner {
	private static final Set<String> INTERRUPTED = ConcurrentHashMap.newKeySet();

	private final String key;

	public PlanDataCalcRunner(long id, String entityName) {
		this.key = entityName + "_" + id;
	}

	public void interrupt() {
		INTERRUPTED.add(key);
	}
}
