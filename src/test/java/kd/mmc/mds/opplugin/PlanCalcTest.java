/*
 * Exercises three operations through run: stop on plan calculation logs, calculate on SOP
 * calculation schemes and the average split of mds_plandata. The split test builds source bills
 * with bill, runs them in one batch and reads each target version's plan data back with
 * assertSplit. assertSplit checks each part and that every source column's parts add up to its
 * quantity.
 */
package kd.mmc.mds.opplugin;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns.CalcStatus;

/** Jobs 13 to 15: stopping a plan calculation, the SOP calculation and the SOP split. */
class PlanCalcTest extends PlanTestBase {
	static {
		// Registered once when the class loads, before any test calls run.
		OperationServiceHelper.register("mds_plancalclog", "stop", PlanExecStopOp.class);
		OperationServiceHelper.register("mds_sopcalcscheme", "calculate", SOPPlanCalcOp.class);
		OperationServiceHelper.register("mds_plandata", "avgspilt", SOPlandataSplitOp.class);
	}

	@Test
	void stopStoresTheStopStatusOfEachLog() {
		Object a = saved("mds_plancalclog", "calculatestatus", CalcStatus.WAIT.getCode()).getPkValue();
		Object b = saved("mds_plancalclog", "calculatestatus", CalcStatus.WAIT.getCode()).getPkValue();
		// Both logs succeed in the order given, and each reloaded log then holds the stop code
		// "D".
		assertEquals(List.of(a, b), run("stop", "mds_plancalclog", a, b).getSuccessPkIds());
		for (Object pk : List.of(a, b)) {
			assertEquals(CalcStatus.STOP.getCode(), load("mds_plancalclog", "id", pk)[0].getString("calculatestatus"));
		}
	}

	@Test
	void calculateMakesOneWaitingLogAndOneJobPerScheme() {
		List<Object> schemes = List.of(saved("mds_sopcalcscheme", "number", "S1").getPkValue(),
				saved("mds_sopcalcscheme", "number", "S2").getPkValue());
		// JobClient's dispatched list is shared across tests, so only the jobs added by this run
		// are counted.
		int before = JobClient.getDispatched().size();
		assertTrue(run("calculate", "mds_sopcalcscheme", schemes.toArray()).isSuccess());
		List<JobInfo> jobs = JobClient.getDispatched().subList(before, JobClient.getDispatched().size());
		assertEquals(2, jobs.size());
		// Log i and job i both belong to scheme i: one waiting log found by rplancal, and one
		// business job "SOPPlanExec" whose params name that log.
		for (int i = 0; i < 2; i++) {
			DynamicObject[] logs = load("mds_plancalclog", "rplancal", schemes.get(i));
			assertEquals(1, logs.length);
			assertEquals("mds_sopcalcscheme", logs[0].getString("rplancaltype"));
			assertEquals(CalcStatus.WAIT.getCode(), logs[0].getString("calculatestatus"));
			assertFalse(logs[0].getString("number").isBlank());
			assertEquals("SOPPlanExec", jobs.get(i).getNumber());
			assertEquals(JobType.BIZ, jobs.get(i).getJobType());
			assertEquals(Map.of("logid", logs[0].getPkValue(), "entityNum", "mds_plancalclog"), jobs.get(i).getParams());
		}
	}

	@Test
	void avgSplitSharesEachDateColumnEvenlyOverTheTargetPeriods() {
		DynamicObject m1 = material(), m2 = material();
		// daily and weekly serve only as split targets. weeks is a weekly source with columns on
		// days 1 and 8, and months is a monthly source with columns on the first of two months.
		DynamicObject daily = version("0", "cytype", "0"), weekly = version("0", "cytype", "1");
		DynamicObject weeks = bill(version("0", "cytype", "1"), daily, "C", 1, 8);
		row(weeks, m1, 7, 10);
		row(weeks, m2, 14, 3);
		DynamicObject months = bill(version("0", "cytype", "3"), weekly, "C", 1);
		months.getDynamicObjectCollection("dateentity").addNew().set("targetdate", date(2027, 2, 1));
		row(months, m1, 50, 10);
		row(months, m2, 11, 9);
		SaveServiceHelper.save(new DynamicObject[] { weeks, months });

		assertTrue(run("avgspilt", "mds_plandata", weeks, months).isSuccess());

		// Weekly into daily turns each week into seven days, so 7 gives 1 each and 10 gives 1.42
		// six times plus 1.48. Monthly into weekly yields five weekly dates for the first month
		// and four for the second, so 50 gives 10 each and 9 gives 2.25 each.
		assertSplit(weeks, daily, IntStream.rangeClosed(1, 14).mapToObj(d -> d + ".1").collect(joining(" ")),
				"1 1 1 1 1 1 1|1.42 1.42 1.42 1.42 1.42 1.42 1.48", "2 2 2 2 2 2 2|0.42 0.42 0.42 0.42 0.42 0.42 0.48");
		assertSplit(months, weekly, "1.1 8.1 15.1 22.1 29.1 1.2 8.2 15.2 22.2",
				"10 10 10 10 10|2.5 2.5 2.5 2.5", "2.2 2.2 2.2 2.2 2.2|2.25 2.25 2.25 2.25");
	}

	@Test
	void spiltValidatorRefusesWithItsMessages() {
		DynamicObject daily = version("0", "cytype", "0"), weekly = version("0", "cytype", "1");
		DynamicObject monthly = version("0", "cytype", "3");
		// The bills are refused in order with one message each: statuses A and B, a daily source,
		// a weekly source with no target, and a weekly source whose monthly target has the longer
		// cycle. The daily source gets only the cycle message, though it has no target either.
		OperationResult result = run("avgspilt", "mds_plandata", bill(weekly, daily, "A"), bill(weekly, daily, "B"),
				bill(daily, null, "C"), bill(weekly, null, "C"), bill(weekly, monthly, "C"));
		assertEquals(List.of("'mds_plandata'的确认状态为'暂存'，请确认。", "'mds_plandata'的确认状态为'已提交'，请确认。",
				"当前周期不能分解。", "请选择分解目标版本。",
				"需求版本'" + monthly.getString("number") + "'的周期类型不小于当前需求版本'" + weekly.getString("number") + "'，请检查。"),
				result.getMessages());
		assertTrue(result.getSuccessPkIds().isEmpty());
	}

	/** A stored SOP bill: the source version's mds_plandata with its split target. */
	private static DynamicObject bill(DynamicObject version, DynamicObject target, String status, int... days) {
		DynamicObject bill = plan("mds_plandata", version, days);
		bill.set("billstatus", status);
		bill.set("splittarget", target);
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	/**
	 * The target version's plan data has the given dates (day.month) and, for each source row, the
	 * given parts ("|" between source columns), each group adding up to its source quantity.
	 */
	private static void assertSplit(DynamicObject bill, DynamicObject target, String dates, String... rows) {
		DynamicObject plan = load("mds_plandata", "fcvrnnum", target.getPkValue())[0];
		// Day.month without padding, matching strings such as "29.1".
		SimpleDateFormat format = new SimpleDateFormat("d.M");
		assertEquals(dates, plan.getDynamicObjectCollection("dateentity").stream()
				.map(d -> format.format(d.getDate("targetdate"))).collect(joining(" ")));
		DynamicObjectCollection targetRows = plan.getDynamicObjectCollection("entryentity");
		assertEquals(rows.length, targetRows.size());
		for (int r = 0; r < rows.length; r++) {
			DynamicObject source = bill.getDynamicObjectCollection("entryentity").get(r);
			// Target rows are found by material id, so their order need not follow the source
			// rows.
			DynamicObject row = targetRows.stream()
					.filter(t -> t.getLong("material.id") == source.getLong("material.id")).findFirst().get();
			String[] groups = rows[r].split("\\|");
			// The column counter runs on across groups, so for weeks the first group reads qty1 to
			// qty7 and the second qty8 to qty14.
			int column = 1;
			for (int i = 0; i < groups.length; i++) {
				BigDecimal sum = BigDecimal.ZERO;
				for (String part : groups[i].split(" ")) {
					BigDecimal qty = row.getBigDecimal("qty" + column++);
					// stripTrailingZeros with toPlainString ignores the stored scale, so 10.00
					// reads as "10" rather than 1E+1.
					assertEquals(part, qty.stripTrailingZeros().toPlainString());
					sum = sum.add(qty);
				}
				// compareTo ignores scale, so six parts of 1.42 plus 1.48 equal a source 10.
				assertEquals(0, sum.compareTo(source.getBigDecimal("qty" + (i + 1))));
			}
		}
	}
}
