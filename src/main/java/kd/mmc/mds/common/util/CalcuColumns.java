/*
 * Codes of the plan calculation columns.
 */
package kd.mmc.mds.common.util;

public class CalcuColumns {

	/**
	 * calculatestatus of a plan calculation log.
	 */
	public enum CalcStatus {
		WAIT("A"), STOP("D");

		private final String code;

		CalcStatus(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}
}
