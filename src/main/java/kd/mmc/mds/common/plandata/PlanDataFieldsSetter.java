/*
 * Row fields of the plan data forms; the MDS forms also carry the requirement type.
 */
package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlanDataFieldsSetter {

	public static List<String> getAllFields(String formId) {
		List<String> fields = new ArrayList<>(Arrays.asList("material", "productmodel_p", "productline_p",
				"productfamily_p", "productseries_p", "prodorg", "auxproperty", "projectid", "configid", "planscope",
				"baseunit"));
		for (int i = 1; i <= 150; i++) {
			fields.add("qty" + i);
		}
		if ("mds_mdsplandata".equals(formId) || "mds_mdsplandatamulti".equals(formId)) {
			fields.add("requiretypefield");
		}
		return fields;
	}
}
