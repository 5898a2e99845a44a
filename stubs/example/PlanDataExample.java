// The host's part of the start: the platform is what starts these plug-ins, so this example sets up
// what it would (user, records, the plug-ins of the form's operations) and runs save, submit and audit.
package example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.opplugin.PlandataAuditOp;
import kd.mmc.mds.opplugin.PlandataMdsSaveOp;
import kd.mmc.mds.opplugin.PlandataSubmitOp;

public class PlanDataExample {

	public static void main(String[] args) {
		RequestContext.get().setCurrUserId(1001L);
		RequestContext.get().setOrgId(1L);
		DynamicObject version = saved("mds_vrds", "number", "MDS-2027-01", "vertype", "1", "enable", "1", "status", "C");
		DynamicObject motor = saved("bd_material", "number", "MAT-MOTOR", "enable", "1", "status", "C");
		DynamicObject pump = saved("bd_material", "number", "MAT-PUMP", "enable", "1", "status", "C");
		OperationServiceHelper.register("mds_mdsplandata", "save", PlandataMdsSaveOp.class);
		OperationServiceHelper.register("mds_mdsplandata", "submit", PlandataSubmitOp.class);
		OperationServiceHelper.register("mds_mdsplandata", "audit", PlandataAuditOp.class);

		DynamicObject plan = ORM.create().newDynamicObject("mds_mdsplandata");
		plan.set("fcvrnnum", version);
		plan.set("billstatus", "A");
		plan.set("enablestatus", "1");
		for (int day : new int[] { 4, 11 }) {
			plan.getDynamicObjectCollection("dateentity").addNew().set("targetdate",
					Date.from(LocalDate.of(2027, 1, day).atStartOfDay(ZoneId.systemDefault()).toInstant()));
		}
		row(plan, motor, "120", "80");
		row(plan, pump, "45", "60");

		System.out.println("save:   " + OperationServiceHelper.executeOperate("save", "mds_mdsplandata", new Object[] { plan }, OperateOption.create()));
		System.out.println("submit: " + OperationServiceHelper.executeOperate("submit", "mds_mdsplandata", new Object[] { plan.getPkValue() }, OperateOption.create()));
		System.out.println("audit:  " + OperationServiceHelper.executeOperate("audit", "mds_mdsplandata", new Object[] { plan.getPkValue() }, OperateOption.create()));
		QFilter[] byVersion = { new QFilter("version", "=", version) };
		for (DynamicObject log : BusinessDataServiceHelper.load("mds_syncplanlog", "id", byVersion)) {
			System.out.println("sync log " + log.getPkValue() + ": direction " + log.get("direction") + ", syncresult " + log.get("syncresult"));
		}
		for (DynamicObject data : BusinessDataServiceHelper.load("mds_data", "id", new QFilter[] { new QFilter("fcvrnnum", "=", version) })) {
			System.out.println("forecast data " + data.getPkValue() + ": billstatus " + data.get("billstatus") + ", enablestatus " + data.get("enablestatus"));
			for (DynamicObject row : data.getDynamicObjectCollection("entryentity")) {
				System.out.println("  " + row.get("material.number") + " " + row.get("targetdate") + " qty " + row.get("qty"));
			}
		}
	}

	private static DynamicObject saved(String entityName, Object... values) {
		DynamicObject obj = ORM.create().newDynamicObject(entityName);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	private static void row(DynamicObject plan, DynamicObject material, String qty1, String qty2) {
		DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
		row.set("material", material);
		row.set("qty1", new BigDecimal(qty1));
		row.set("qty2", new BigDecimal(qty2));
	}
}
