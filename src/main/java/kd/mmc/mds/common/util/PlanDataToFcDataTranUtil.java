/*
 * Passes plan data on to forecast data (mds_data). The plan data of a version is the record with
 * that version number on one of the plan forms. A full transfer rebuilds the version's forecast
 * data from the plan rows, one forecast row for each quantity a plan row holds under a date; the
 * status transfer only copies billstatus and enablestatus onto the existing forecast data.
 */
package kd.mmc.mds.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;

public class PlanDataToFcDataTranUtil {
	private static final String[] PLAN_FORMS = { "mds_forecastplandata", "mds_mdsplandata", "mds_dpsplandata",
			"mds_plandata" };

	/**
	 * True when the version's forecast data must be transferred in full: none carries it yet.
	 */
	public static boolean checkSyncStatusPlanData(String versionNumber) {
		return BusinessDataServiceHelper.load("mds_data", "id", versionFilter(versionNumber)).length == 0;
	}

	/**
	 * Each forecast data record of the version takes the plan data's billstatus and enablestatus.
	 */
	public static void tranPlanDataToFcDataStatus(String versionNumber) {
		for (String form : PLAN_FORMS) {
			DynamicObject plan = BusinessDataServiceHelper.loadSingle(form, "billstatus,enablestatus", versionFilter(versionNumber));
			if (plan != null) {
				DynamicObject[] fcData = BusinessDataServiceHelper.load("mds_data", "billstatus,enablestatus", versionFilter(versionNumber));
				for (DynamicObject data : fcData) {
					data.set("billstatus", plan.get("billstatus"));
					data.set("enablestatus", plan.get("enablestatus"));
				}
				SaveServiceHelper.save(fcData);
				return;
			}
		}
	}

	/**
	 * Rebuilds the version's forecast data from its plan data and marks the sync log done. The
	 * platform's task scheduler is not part of this module, so the transfer runs where it is called.
	 */
	public static void tranPlanDataToFcDataByTask(String versionNumber, Object syncLogPk) {
		DeleteServiceHelper.delete("mds_data", versionFilter(versionNumber));
		for (String form : PLAN_FORMS) {
			List<String> fields = PlanDataFieldsSetter.getAllFields(form).stream().filter(f -> !f.startsWith("qty"))
					.collect(Collectors.toList());
			for (DynamicObject plan : BusinessDataServiceHelper.load(form, "id", versionFilter(versionNumber))) {
				DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mds_data");
				data.set("fcvrnnum", plan.get("fcvrnnum"));
				data.set("org", plan.get("org"));
				data.set("billstatus", plan.get("billstatus"));
				data.set("enablestatus", plan.get("enablestatus"));
				DynamicObjectCollection dates = plan.getDynamicObjectCollection("dateentity");
				DynamicObjectCollection dataRows = data.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
					for (int i = 1; i <= dates.size(); i++) {
						if (entry.get("qty" + i) != null) {
							DynamicObject row = dataRows.addNew();
							fields.forEach(f -> row.set(f, entry.get(f)));
							row.set("targetdate", dates.get(i - 1).get("targetdate"));
							row.set("qty", entry.get("qty" + i));
						}
					}
				}
				SaveServiceHelper.save(new DynamicObject[] { data });
			}
		}
		DynamicObject syncLog = BusinessDataServiceHelper.loadSingle(syncLogPk, "mds_syncplanlog");
		syncLog.set("syncresult", "C");
		SaveServiceHelper.save(new DynamicObject[] { syncLog });
	}

	private static QFilter[] versionFilter(String versionNumber) {
		return new QFilter[] { new QFilter("fcvrnnum.number", "=", versionNumber) };
	}
}
