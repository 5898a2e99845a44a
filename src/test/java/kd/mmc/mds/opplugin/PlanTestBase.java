package kd.mmc.mds.opplugin;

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
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host's part shared by the tests: records in the store, plans, and starting operations. */
abstract class PlanTestBase {
	static final long USER = 1001L;
	private static int numbers;

	static {
		RequestContext.get().setCurrUserId(USER);
		RequestContext.get().setOrgId(1L);
	}

	/** A new record of the entity with the given field/value pairs, stored. */
	static DynamicObject saved(String entity, Object... values) {
		DynamicObject obj = ORM.create().newDynamicObject(entity);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/** An audited, enabled demand version with a number of its own. */
	static DynamicObject version(String vertype, Object... values) {
		DynamicObject version = saved("mds_vrds", values);
		version.set("number", "V" + ++numbers);
		version.set("vertype", vertype);
		version.set("enable", "1");
		version.set("status", "C");
		SaveServiceHelper.save(new DynamicObject[] { version });
		return version;
	}

	static DynamicObject material(Object... values) {
		DynamicObject material = saved("bd_material", values);
		material.set("number", "M" + ++numbers);
		material.set("enable", "1");
		material.set("status", "C");
		SaveServiceHelper.save(new DynamicObject[] { material });
		return material;
	}

	/** An unsaved plan of the form on the version, with the given dates (days of January 2027). */
	static DynamicObject plan(String form, DynamicObject version, int... days) {
		DynamicObject plan = ORM.create().newDynamicObject(form);
		plan.set("fcvrnnum", version);
		plan.set("billstatus", "A");
		plan.set("enablestatus", "1");
		for (int day : days) {
			plan.getDynamicObjectCollection("dateentity").addNew().set("targetdate", date(2027, 1, day));
		}
		return plan;
	}

	/** A row of the plan with the material and quantities qty1, qty2, ... */
	static DynamicObject row(DynamicObject plan, DynamicObject material, int... qtys) {
		DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
		row.set("material", material);
		for (int i = 0; i < qtys.length; i++) {
			row.set("qty" + (i + 1), BigDecimal.valueOf(qtys[i]));
		}
		return row;
	}

	static Date date(int year, int month, int day) {
		return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	static OperationResult run(String operationKey, String form, Object... records) {
		return OperationServiceHelper.executeOperate(operationKey, form, records, OperateOption.create());
	}

	static DynamicObject[] load(String entity, String property, Object value) {
		return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { new QFilter(property, "=", value) });
	}
}
