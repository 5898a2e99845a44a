/*
 * Exercises the status operations on the three plan forms by registering an operation plug-in for
 * a form and operation key, building stored plans, running the operation by primary key and
 * reloading what it touched. A plan is tied to its forecast data (mds_data) and its sync logs
 * (mds_syncplanlog) only through its version reference, so the data and logs helpers look records
 * up by that version. assertSynced holds the two outcomes the submit and audit tests expect. A
 * plan whose version already has forecast data should only pass its status on, while a plan
 * without any should get a full transfer and one log with result C. Each test registers its
 * plug-ins before run, because run dispatches through OperationServiceHelper.
 */
package kd.mmc.mds.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Jobs 4 to 9: submit, list submit, audit, enable, delete and the version flag. */
class PlanDataStatusTest extends PlanTestBase {
	/**
	 * The tests pair each form with a version type: FC with "0", MDS with "1" and DPS with "2".
	 * The submit test expects an FC plan on a type "1" version to be refused.
	 */
	static final String FC = "mds_forecastplandata", MDS = "mds_mdsplandata", DPS = "mds_dpsplandata";

	/** A stored plan on a new version: dates 4 and 11, two rows, the second with a qty3 past the dates. */
	static DynamicObject stored(String form, String vertype) {
		// With only two date columns, Jan 4 and Jan 11 2027, qty1 maps to the 4th and qty2 to the
		// 11th.
		DynamicObject plan = plan(form, version(vertype), 4, 11);
		row(plan, material(), 120, 80);
		// The 7 lands in qty3, which has no date column, so the submit test expects it cleared and
		// left out of the transfer.
		row(plan, material(), 45, 60, 7);
		// Starting every plan at false gives the version-flag test a known value to flip from.
		plan.set("enableversion", false);
		SaveServiceHelper.save(new DynamicObject[] { plan });
		return plan;
	}

	/** A stored plan whose version was left empty. */
	static DynamicObject withoutVersion() {
		DynamicObject plan = stored(FC, "0");
		// The plan is saved once with a version and then again with the reference cleared, so it
		// exists in the store with no version.
		plan.set("fcvrnnum", null);
		SaveServiceHelper.save(new DynamicObject[] { plan });
		return plan;
	}

	/** Forecast data already transferred for the plan's version. */
	static DynamicObject fcData(DynamicObject plan) {
		// Because mds_data is found by version, any plan on this version counts as already
		// transferred, which steers it to the status-only path.
		return saved("mds_data", "fcvrnnum", plan.get("fcvrnnum"), "billstatus", "A", "enablestatus", "1");
	}

	static DynamicObject reload(String form, DynamicObject plan) {
		// Reads from the store rather than the in-memory object, so assertions see only what an
		// operation persisted.
		return BusinessDataServiceHelper.loadSingle(plan.getPkValue(), form);
	}

	static DynamicObject[] data(DynamicObject plan) {
		return load("mds_data", "fcvrnnum", plan.get("fcvrnnum"));
	}

	static DynamicObject[] logs(DynamicObject plan) {
		// Logs are filtered on their "version" field, not on fcvrnnum as the forecast data is.
		return load("mds_syncplanlog", "version", plan.get("fcvrnnum"));
	}

	static Object[] pks(DynamicObject... plans) {
		// Keeps the argument order, which matters because the tests compare getSuccessPkIds as an
		// ordered list.
		return Arrays.stream(plans).map(DynamicObject::getPkValue).toArray();
	}

	/** Asserts the status-only path on the first plan and the full transfer on the second. */
	static void assertSynced(String status, DynamicObject transferred, DynamicObject old, DynamicObject fresh) {
		DynamicObject[] oldData = data(transferred);
		// The version that already had data must still hold exactly the record fcData made, with
		// the same key, and no sync log.
		assertEquals(1, oldData.length);
		assertEquals(old.getPkValue(), oldData[0].getPkValue());
		assertEquals(status, oldData[0].get("billstatus"));
		assertEquals(0, logs(transferred).length);
		DynamicObject[] logs = logs(fresh);
		assertEquals(1, logs.length);
		// The plan with no prior data gets one log, and its result must be "C".
		assertEquals("C", logs[0].get("syncresult"));
		DynamicObject[] newData = data(fresh);
		assertEquals(1, newData.length);
		assertEquals(status, newData[0].get("billstatus"));
		List<DynamicObject> rows = newData[0].getDynamicObjectCollection("entryentity");
		// The entry rows flatten each plan row across the dates: row 1 gives 120 (Jan 4) and 80
		// (Jan 11), row 2 gives 45 and 60, and the qty3 of 7 does not appear.
		assertEquals(List.of(120, 80, 45, 60), rows.stream().map(r -> r.getBigDecimal("qty").intValue()).toList());
		// The fourth entry is row 2's qty2, so its date is the second column, Jan 11.
		assertEquals(date(2027, 1, 11), rows.get(3).getDate("targetdate"));
	}

	@Test
	void submitSyncsStatusOrTransfersInFullForEveryRecordAndRefusesABadVersion() {
		OperationServiceHelper.register(FC, "submit", PlandataSubmitOp.class);
		DynamicObject transferred = stored(FC, "0"), fresh = stored(FC, "0"), wrongType = stored(FC, "1");
		DynamicObject none = withoutVersion(), old = fcData(transferred);
		// All four plans go in one batch, so a refusal of one must not stop the others.
		OperationResult result = run("submit", FC, pks(none, transferred, fresh, wrongType));
		// The plan with no version counts as a success, and only the type "1" plan on the forecast
		// form is left out.
		assertEquals(List.of(none.getPkValue(), transferred.getPkValue(), fresh.getPkValue()), result.getSuccessPkIds());
		// The one refused plan yields the single message.
		assertEquals(1, result.getMessages().size());
		assertEquals("A", reload(FC, wrongType).get("billstatus"));
		assertEquals("B", reload(FC, none).get("billstatus"));
		assertEquals("B", reload(FC, transferred).get("billstatus"));
		assertEquals("B", reload(FC, fresh).get("billstatus"));
		// After submit, the fresh plan's second row must have its qty3 cleared in the stored plan
		// itself.
		assertNull(reload(FC, fresh).getDynamicObjectCollection("entryentity").get(1).get("qty3"));
		assertSynced("B", transferred, old, fresh);
	}

	@Test
	void listSubmitSyncsStatusAndRefusesAForeignConfig() {
		OperationServiceHelper.register(DPS, "submit", PlandataListSubmitOp.class);
		DynamicObject first = stored(DPS, "2"), second = stored(DPS, "2"), bad = stored(DPS, "2");
		// The configured code refers to a separate new material rather than the row's own, and the
		// test expects this row to make the whole plan fail.
		bad.getDynamicObjectCollection("entryentity").get(0).set("configid", saved("bd_configuredcode", "material", material()));
		SaveServiceHelper.save(new DynamicObject[] { bad });
		// Every plan's version gets forecast data first, so the successful ones take the
		// status-only path.
		Arrays.asList(first, second, bad).forEach(PlanDataStatusTest::fcData);
		OperationResult result = run("submit", DPS, pks(first, second, bad));
		assertEquals(List.of(first.getPkValue(), second.getPkValue()), result.getSuccessPkIds());
		assertEquals(1, result.getMessages().size());
		for (DynamicObject plan : new DynamicObject[] { first, second, bad }) {
			String status = plan == bad ? "A" : "B";
			assertEquals(status, reload(DPS, plan).get("billstatus"));
			// The forecast data must carry the same status as its plan: B for the submitted plans
			// and A for the refused one.
			assertEquals(status, data(plan)[0].get("billstatus"));
		}
	}

	@Test
	void auditSyncsStatusOrTransfersInFullForEveryRecord() {
		OperationServiceHelper.register(FC, "audit", PlandataAuditOp.class);
		DynamicObject transferred = stored(FC, "0"), fresh = stored(FC, "0");
		DynamicObject none = withoutVersion(), old = fcData(transferred);
		// The whole batch succeeds, including the plan with no version, and the records are passed
		// as objects rather than keys.
		assertTrue(run("audit", FC, none, transferred, fresh).isSuccess());
		assertEquals("C", reload(FC, none).get("billstatus"));
		assertEquals("C", reload(FC, transferred).get("billstatus"));
		assertEquals("C", reload(FC, fresh).get("billstatus"));
		assertSynced("C", transferred, old, fresh);
	}

	@Test
	void disableAndEnableReachPlanAndForecastData() {
		OperationServiceHelper.register(DPS, "disable", PlandataEnableOp.class);
		OperationServiceHelper.register(DPS, "enable", PlandataEnableOp.class);
		DynamicObject first = stored(DPS, "2"), second = stored(DPS, "2");
		fcData(first);
		fcData(second);
		// Each step pairs an operation key with the enablestatus it should leave. Disable runs
		// first because the plans start at "1".
		for (String[] step : new String[][] { { "disable", "0" }, { "enable", "1" } }) {
			assertTrue(run(step[0], DPS, pks(first, second)).isSuccess());
			for (DynamicObject plan : new DynamicObject[] { first, second }) {
				assertEquals(step[1], reload(DPS, plan).get("enablestatus"));
				assertEquals(step[1], data(plan)[0].get("enablestatus"));
			}
		}
	}

	@Test
	void deleteRemovesPlanAndForecastDataAndOnMdsTheMultiPlans() {
		OperationServiceHelper.register(MDS, "delete", PlandataDelOp.class);
		OperationServiceHelper.register(FC, "delete", PlandataDelOp.class);
		DynamicObject[] mds = { stored(MDS, "1"), stored(MDS, "1") }, fc = { stored(FC, "0"), stored(FC, "0") };
		DynamicObject[] all = { mds[0], mds[1], fc[0], fc[1] };
		for (DynamicObject plan : all) {
			fcData(plan);
			// Every version also gets an mds_mdsplandatamulti record, so the test can tell which
			// forms remove it.
			saved("mds_mdsplandatamulti", "fcvrnnum", plan.get("fcvrnnum"));
		}
		assertTrue(run("delete", MDS, pks(mds)).isSuccess());
		assertTrue(run("delete", FC, pks(fc)).isSuccess());
		for (DynamicObject plan : all) {
			// The form is read back from the entity type, so one loop can check plans of both
			// forms.
			String form = plan.getDynamicObjectType().getName();
			assertNull(reload(form, plan));
			assertEquals(0, data(plan).length);
			// Deleting removes the plan and its forecast data for both forms, but the multi record
			// goes only for MDS plans and stays for FC plans.
			assertEquals(MDS.equals(form) ? 0 : 1, load("mds_mdsplandatamulti", "fcvrnnum", plan.get("fcvrnnum")).length);
		}
	}

	@Test
	void enableAndCancelVersionFlipTheFlagThroughTheFormsSave() {
		// The save plug-in is registered next to the version plug-in, and the loop then checks
		// fields that a save would fill.
		OperationServiceHelper.register(FC, "save", PlandataSaveOp.class);
		OperationServiceHelper.register(FC, "enableversion", MdsPlanDataEnableVersionOp.class);
		OperationServiceHelper.register(FC, "cancleversion", MdsPlanDataEnableVersionOp.class);
		DynamicObject first = stored(FC, "0"), second = stored(FC, "0");
		for (String[] step : new String[][] { { "enableversion", "true" }, { "cancleversion", "false" } }) {
			assertTrue(run(step[0], FC, pks(first, second)).isSuccess());
			for (DynamicObject plan : new DynamicObject[] { first, second }) {
				DynamicObject saved = reload(FC, plan);
				assertEquals(Boolean.valueOf(step[1]), saved.getBoolean("enableversion"));
				// After each flip the plan's billno must equal its version's number.
				assertEquals(plan.get("fcvrnnum.number"), saved.get("billno"));
				// The plans had no forecast data beforehand, yet each version must hold exactly
				// one record after enabling and still one after cancelling.
				assertEquals(1, data(plan).length);
			}
		}
		DynamicObject refused = stored(FC, "0"), version = refused.getDynamicObject("fcvrnnum");
		// Setting status "A" makes the version unaudited, so enabling this plan must fail.
		version.set("status", "A");
		SaveServiceHelper.save(new DynamicObject[] { version });
		// The refusal comes out of run as an IllegalStateException whose message names the
		// version's number.
		assertEquals("版本编码'" + version.getString("number") + "'非审核且可用。",
				assertThrows(IllegalStateException.class, () -> run("enableversion", FC, refused.getPkValue())).getMessage());
		// The failed enable must leave the stored flag false.
		assertFalse(reload(FC, refused).getBoolean("enableversion"));
	}
}
