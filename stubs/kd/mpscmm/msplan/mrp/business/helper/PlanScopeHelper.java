// Stand-in of the planning module's plan-scope switch: a setting the host's part can turn on (off by default).
package kd.mpscmm.msplan.mrp.business.helper;

public class PlanScopeHelper {
	private static volatile boolean enablePlanScope;

	public static boolean isEnablePlanScope() {
		return enablePlanScope;
	}

	public static void setEnablePlanScope(boolean enable) {
		enablePlanScope = enable;
	}
}
