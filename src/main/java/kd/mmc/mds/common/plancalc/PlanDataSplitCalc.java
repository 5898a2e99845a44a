/*
 * Splits a version's plan data (mds_plandata) into its split target version's plan data. For the
 * average split (avgspilt) each source date column covers one period of the source version's
 * cycle from its date, and its quantity is shared evenly over the target cycle's periods starting
 * inside it; the last part takes the rounding, so the parts add up to the whole. Cycle types
 * (cytype): "0" day, "1" week, "3" month.
 */
package kd.mmc.mds.common.plancalc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;

public class PlanDataSplitCalc {
	/**
	 * A cytype code missing from this map makes doSplit return without saving anything.
	 */
	private static final Map<String, TemporalUnit> CYCLES = Map.of("0", ChronoUnit.DAYS, "1", ChronoUnit.WEEKS, "3",
			ChronoUnit.MONTHS);

	/**
	 * Nothing is saved unless the key is "avgspilt" and both versions and the source plan data
	 * load. The target plan data is made when missing, gains the dates the split needs and is
	 * saved once at the end.
	 */
	public void doSplit(long versionId, long targetVersionId, String operationKey) {
		DynamicObject version = BusinessDataServiceHelper.loadSingle(versionId, "mds_vrds");
		DynamicObject target = BusinessDataServiceHelper.loadSingle(targetVersionId, "mds_vrds");
		DynamicObject source = loadPlanData(versionId);
		if (!"avgspilt".equals(operationKey) || version == null || target == null || source == null) {
			return;
		}
		TemporalUnit cycle = CYCLES.get(version.getString("cytype"));
		TemporalUnit targetCycle = CYCLES.get(target.getString("cytype"));
		if (cycle == null || targetCycle == null) {
			return;
		}
		DynamicObject targetPlan = loadPlanData(targetVersionId);
		if (targetPlan == null) {
			targetPlan = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
			targetPlan.set("fcvrnnum", target);
			targetPlan.set("org", source.get("org"));
			targetPlan.set("billno", target.get("number"));
		}
		DynamicObjectCollection targetDates = targetPlan.getDynamicObjectCollection("dateentity");
		// Maps each existing target date to its 1-based column number, since qtyN belongs to the
		// N-th date row, so new dates must be appended after these.
		Map<LocalDate, Integer> targetColumns = new HashMap<>();
		for (DynamicObject date : targetDates) {
			targetColumns.put(toLocalDate(date.getDate("targetdate")), targetColumns.size() + 1);
		}
		// the target columns of each source column, in date order
		List<List<Integer>> parts = new ArrayList<>();
		// A source column covers one source cycle from its date. On a weekly source, a column on
		// day 1 ends at day 8, which is excluded, so a daily target walk yields seven columns,
		// days 1 to 7. The walk starts at the source date itself, so each list holds at least one
		// column and the division below never divides by zero.
		for (DynamicObject date : source.getDynamicObjectCollection("dateentity")) {
			LocalDate start = toLocalDate(date.getDate("targetdate"));
			LocalDate end = start.plus(1, cycle);
			List<Integer> columns = new ArrayList<>();
			for (LocalDate day = start; day.isBefore(end); day = day.plus(1, targetCycle)) {
				if (!targetColumns.containsKey(day)) {
					// The new date is built at start of day in the system zone, the zone
					// toLocalDate reads with, so it matches its key again on a later run.
					targetDates.addNew().set("targetdate", Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
					targetColumns.put(day, targetDates.size());
				}
				columns.add(targetColumns.get(day));
			}
			parts.add(columns);
		}
		// Rows are matched on every non-quantity field of mds_plandata, so source rows agreeing on
		// all of them land on one target row.
		List<String> fields = PlanDataFieldsSetter.getAllFields("mds_plandata").stream()
				.filter(f -> !f.startsWith("qty")).collect(Collectors.toList());
		DynamicObjectCollection targetRows = targetPlan.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
			// Fields are compared as String.valueOf texts; with no match, a new row copies the
			// source row's fields.
			DynamicObject targetRow = targetRows.stream()
					.filter(r -> fields.stream().allMatch(f -> String.valueOf(r.get(f)).equals(String.valueOf(entry.get(f)))))
					.findFirst().orElseGet(() -> {
						DynamicObject row = targetRows.addNew();
						fields.forEach(f -> row.set(f, entry.get(f)));
						return row;
					});
			for (int i = 1; i <= parts.size(); i++) {
				BigDecimal qty = entry.getBigDecimal("qty" + i);
				if (qty == null) {
					continue;
				}
				List<Integer> columns = parts.get(i - 1);
				// Each part is truncated to two decimals and the last part takes the rest. For
				// example, 10 over 7 columns gives 1.42 six times and 10 - 8.52 = 1.48, which adds
				// back to 10.
				BigDecimal part = qty.divide(BigDecimal.valueOf(columns.size()), 2, RoundingMode.DOWN);
				BigDecimal last = qty.subtract(part.multiply(BigDecimal.valueOf(columns.size() - 1L)));
				for (int j = 0; j < columns.size(); j++) {
					// set replaces what the column held, so running the split again overwrites
					// earlier parts instead of adding to them.
					targetRow.set("qty" + columns.get(j), j == columns.size() - 1 ? last : part);
				}
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { targetPlan });
	}

	/**
	 * The first load reads only the id of the plan data on the version, and the second loads the
	 * whole record by that id; the method returns null when there is none.
	 */
	private DynamicObject loadPlanData(long versionId) {
		DynamicObject plan = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[] { new QFilter("fcvrnnum", "=", versionId) });
		return plan == null ? null : BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "mds_plandata");
	}

	private static LocalDate toLocalDate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
