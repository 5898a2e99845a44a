/*
 * Shared helpers of the plan data operations. A plan's quantity column qtyN stands for its N-th
 * date row (dateentity.targetdate). The helpers list the loaded field keys, clear the quantities
 * past the last date, find or make the user's child plan data and the version's parent plan data,
 * check rows for repeated dimensions and read the enabled plan scopes of orgs and materials.
 */
package kd.mmc.mds.common.plandata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FCPlanDataHelper {
	private static final int MAX_DATES = 150;
	private static final List<String> UNIQUE_FIELDS = Arrays.asList("material", "productmodel_p", "prodorg",
			"auxproperty", "projectid", "configid", "planscope");

	public static List<String> getEntryEntityFieldKeys() {
		List<String> keys = new ArrayList<>(MAX_DATES);
		for (int i = 1; i <= MAX_DATES; i++) {
			keys.add("entryentity.qty" + i);
		}
		return keys;
	}

	public static List<String> getDateEntityFieldKeys() {
		return new ArrayList<>(Arrays.asList("dateentity.targetdate"));
	}

	/**
	 * Empties, on every row, the quantities of the columns past the last date row.
	 */
	public static void clearOtherData(DynamicObject plan) {
		int dates = plan.getDynamicObjectCollection("dateentity").size();
		for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
			for (int i = dates + 1; i <= MAX_DATES; i++) {
				if (entry.get("qty" + i) != null) {
					entry.set("qty" + i, null);
				}
			}
		}
	}

	/**
	 * The id of the user's child plan data of the version, made and saved when there is none yet.
	 */
	public static Object createChildPlanData(Object versionPk, long userId, DynamicObject plan) {
		QFilter[] filters = { new QFilter("fcvrnnum", "=", versionPk), new QFilter("creator", "=", userId) };
		DynamicObject child = BusinessDataServiceHelper.loadSingle("mds_mdsplandatamulti", "id", filters);
		if (child == null) {
			child = BusinessDataServiceHelper.newDynamicObject("mds_mdsplandatamulti");
			child.set("fcvrnnum", plan.get("fcvrnnum"));
			child.set("creator", userId);
			child.set("org", plan.get("org"));
			child.set("billno", plan.get("fcvrnnum.number"));
			SaveServiceHelper.save(new DynamicObject[] { child });
		}
		return child.getPkValue();
	}

	/**
	 * "" when no two rows share their dimensions, else one message naming the repeated rows.
	 */
	public static String checkUnique(Object versionPk, DynamicObjectCollection entryentity, boolean withRequireType) {
		List<String> fields = new ArrayList<>(UNIQUE_FIELDS);
		if (withRequireType) {
			fields.add("requiretypefield");
		}
		Map<String, List<Integer>> rowsByKey = new LinkedHashMap<>();
		for (int i = 0; i < entryentity.size(); i++) {
			rowsByKey.computeIfAbsent(rowKey(entryentity.get(i), fields), k -> new ArrayList<>()).add(i + 1);
		}
		String repeated = rowsByKey.values().stream().filter(rows -> rows.size() > 1)
				.map(rows -> rows.stream().map(String::valueOf).collect(Collectors.joining(",")))
				.collect(Collectors.joining(";"));
		return repeated.isEmpty() ? "" : String.format(ResManager.loadKDString("第%s行数据重复，请检查。",
				"FCPlanDataHelper_1", "mmc-mds-common"), repeated);
	}

	/**
	 * For every org, the enabled plan scopes whose rows hold one of its materials, keyed by
	 * "orgId_materialId".
	 */
	public static Map<String, Set<Long>> getPlanScopeIdsMap(Map<Long, Set<Long>> orgMaterialPairs) {
		Map<String, Set<Long>> planScopeIdsMap = new HashMap<>(16);
		orgMaterialPairs.forEach((orgId, materialIds) -> {
			QFilter[] filters = { new QFilter("org", "=", orgId), new QFilter("enable", "=", "1") };
			for (DynamicObject scope : BusinessDataServiceHelper.load("msplan_planscope", "id,entryentity.material", filters)) {
				for (DynamicObject entry : scope.getDynamicObjectCollection("entryentity")) {
					long materialId = entry.getLong("material.id");
					if (materialIds.contains(materialId)) {
						planScopeIdsMap.computeIfAbsent(orgId + "_" + materialId, k -> new HashSet<>())
								.add(scope.getLong("id"));
					}
				}
			}
		});
		return planScopeIdsMap;
	}

	/**
	 * Finds or makes the parent plan data (mds_plandata) of the child's version, appends the child's
	 * dates it lacks and moves each child row's quantities to the parent's column of their date, on
	 * the child row and on the parent's row with the same fields. Returns the parent's id, or null
	 * with the reason in msg when the parent would pass 150 date columns.
	 */
	public static Object createPlanData(DynamicObject child, StringBuilder msg) {
		DynamicObject version = child.getDynamicObject("fcvrnnum");
		QFilter[] filters = { new QFilter("fcvrnnum", "=", version.getPkValue()) };
		DynamicObject parent = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", filters);
		if (parent != null) {
			parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "mds_plandata");
		} else {
			parent = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
			parent.set("fcvrnnum", version);
			parent.set("org", child.get("org"));
			parent.set("billno", version.get("number"));
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		DynamicObjectCollection parentDates = parent.getDynamicObjectCollection("dateentity");
		Map<String, Integer> columns = new HashMap<>(MAX_DATES);
		for (DynamicObject date : parentDates) {
			columns.put(sdf.format(date.getDate("targetdate")), columns.size() + 1);
		}
		DynamicObjectCollection childDates = child.getDynamicObjectCollection("dateentity");
		for (DynamicObject date : childDates) {
			if (!columns.containsKey(sdf.format(date.getDate("targetdate")))) {
				if (parentDates.size() >= MAX_DATES) {
					msg.append(String.format(ResManager.loadKDString("版本编码'%s'时间列超过150列。",
							"FCPlanDataHelper_2", "mmc-mds-common"), version.getString("number")));
					return null;
				}
				parentDates.addNew().set("targetdate", date.getDate("targetdate"));
				columns.put(sdf.format(date.getDate("targetdate")), parentDates.size());
			}
		}
		List<String> fields = PlanDataFieldsSetter.getAllFields(child.getDynamicObjectType().getName()).stream()
				.filter(f -> !f.startsWith("qty")).collect(Collectors.toList());
		DynamicObjectCollection parentRows = parent.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : child.getDynamicObjectCollection("entryentity")) {
			String key = rowKey(entry, fields);
			DynamicObject parentRow = parentRows.stream().filter(r -> rowKey(r, fields).equals(key)).findFirst().orElse(null);
			if (parentRow == null) {
				parentRow = parentRows.addNew();
				for (String field : fields) {
					parentRow.set(field, entry.get(field));
				}
				parentRow.set("seq", 0);
			}
			Map<Integer, Object> moved = new HashMap<>();
			for (int i = 1; i <= childDates.size(); i++) {
				moved.put(columns.get(sdf.format(childDates.get(i - 1).getDate("targetdate"))), entry.get("qty" + i));
				entry.set("qty" + i, null);
			}
			for (Map.Entry<Integer, Object> qty : moved.entrySet()) {
				entry.set("qty" + qty.getKey(), qty.getValue());
				if (qty.getValue() != null) {
					parentRow.set("qty" + qty.getKey(), qty.getValue());
				}
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { parent });
		return parent.getPkValue();
	}

	private static String rowKey(DynamicObject entry, List<String> fields) {
		return fields.stream().map(f -> {
			Object value = entry.get(f);
			return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}).collect(Collectors.joining("|"));
	}
}
