// Stand-in of the platform's code rules: no code rule is set up here, so no number is given.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

	public static String getNumber(String entityNum, DynamicObject dataEntity, String orgId) {
		return null;
	}
}
