/*
 * Exercises the save operations of forecast, MDS and multi-version plan data, each bound to its
 * operation class before all tests. assertSynced checks successful saves: one finished sync log
 * for the version and a forecast data row for each held quantity. refuse checks refusals,
 * including that nothing was stored, synced or changed on the parent plan data. As the refusal
 * messages show, the forecast form takes version type "0" and the other forms take "1".
 */
package kd.mmc.mds.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/** Jobs 1 to 3: saving forecast, MDS and multi-version plan data, and the rules that refuse it. */
class PlanDataSaveTest extends PlanTestBase {
	static final String FC = "mds_forecastplandata", MDS = "mds_mdsplandata", MULTI = "mds_mdsplandatamulti";

	@BeforeAll
	static void register() {
		OperationServiceHelper.register(FC, "save", PlandataSaveOp.class);
		OperationServiceHelper.register(MDS, "save", PlandataMdsSaveOp.class);
		OperationServiceHelper.register(MULTI, "save", PlandataMultiSaveOp.class);
	}

	@Test
	void savesForecastPlan() {
		// Dates 4 and 11 make two columns, so m1's third quantity 99 is cleared and never synced,
		// and m2's empty first column yields no forecast row.
		DynamicObject v = version("0"), m1 = material(), m2 = material();
		DynamicObject plan = plan(FC, v, 4, 11);
		row(plan, m1, 10, 20, 99);
		row(plan, m2).set("qty2", BigDecimal.valueOf(40));
		assertTrue(run("save", FC, plan).isSuccess());

		DynamicObject stored = one(FC, "fcvrnnum", v);
		assertEquals(v.getString("number"), stored.getString("billno"));
		stored.getDynamicObjectCollection("entryentity").forEach(r -> assertNull(r.get("qty3")));
		assertEquals(20, stored.getDynamicObjectCollection("entryentity").get(0).getInt("qty2"));
		assertSynced(v, m1.getString("number") + "/4/10", m1.getString("number") + "/11/20",
				m2.getString("number") + "/11/40");
	}

	@Test
	void savesMdsPlanBindingTheUsersRows() {
		DynamicObject v = version("1"), m1 = material(), m2 = material();
		// R1 allows independent demand, so this MDS row passes.
		DynamicObject type = saved("bd_requiretype", "number", "R1", "independentreq", true);
		DynamicObject plan = plan(MDS, v, 4, 11);
		// Only the row edited by USER is bound to USER's child plan data through childid. The row
		// of user 2002 keeps childid 0, yet both rows are synced.
		DynamicObject mine = row(plan, m1, 5, 6, 7);
		mine.set("edituser", saved("bos_user", "id", USER));
		mine.set("requiretypefield", type);
		row(plan, m2, 8, 9).set("edituser", saved("bos_user", "id", 2002L));
		assertTrue(run("save", MDS, plan).isSuccess());

		DynamicObject stored = one(MDS, "fcvrnnum", v);
		DynamicObject child = one(MULTI, "fcvrnnum", v);
		assertEquals(USER, child.getLong("creator"));
		assertEquals(v.getString("number"), stored.getString("billno"));
		assertEquals(child.getPkValue(), stored.getDynamicObjectCollection("entryentity").get(0).get("childid"));
		assertEquals(0, stored.getDynamicObjectCollection("entryentity").get(1).getLong("childid"));
		assertNull(stored.getDynamicObjectCollection("entryentity").get(0).get("qty3"));
		assertSynced(v, m1.getString("number") + "/4/5", m1.getString("number") + "/11/6",
				m2.getString("number") + "/4/8", m2.getString("number") + "/11/9");
	}

	@Test
	void savesMultiPlanIntoItsParent() throws Exception {
		DynamicObject v = version("1"), m1 = material(), m2 = material();
		DynamicObject orgA = saved("bos_org", "name", "A"), orgB = saved("bos_org", "name", "B");
		DynamicObject parent = plan("mds_plandata", v, 4, 11);
		parent.set("org", orgA);
		row(parent, m1, 5).set("seq", 3);
		row(parent, m2).set("seq", 0);
		SaveServiceHelper.save(new DynamicObject[] { parent });
		Object id1 = parent.getDynamicObjectCollection("entryentity").get(0).getPkValue();
		Object id2 = parent.getDynamicObjectCollection("entryentity").get(1).getPkValue();
		// Holds each parent entry's seq in a plain table, starting at 3 and 0.
		sql("create table if not exists t_mds_fcdatatsentry(fentryid bigint primary key, fseq int)");
		sql("insert into t_mds_fcdatatsentry values (" + id1 + ", 3), (" + id2 + ", 0)");

		// The child shares date 11 with the parent, adds 18, carries org B and has a third
		// quantity past its two dates.
		DynamicObject child = plan(MULTI, v, 11, 18);
		child.set("org", orgB);
		row(child, m1, 7, 8, 99);
		row(child, m2, 9, 10);
		assertTrue(run("save", MULTI, child).isSuccess());

		// The stored child has no dates of its own, takes the parent's org A and points each row
		// at the parent. The parent gains 18 as column 3, so m1's row reads 5 of its own plus 7
		// and 8 from the child, and the 99 reaches no forecast row.
		DynamicObject storedChild = one(MULTI, "fcvrnnum", v);
		assertEquals(v.getString("number"), storedChild.getString("billno"));
		assertTrue(storedChild.getDynamicObjectCollection("dateentity").isEmpty());
		assertEquals(orgA.getPkValue(), storedChild.get("org.id"));
		storedChild.getDynamicObjectCollection("entryentity")
				.forEach(r -> assertEquals(parent.getPkValue(), r.get("parentid")));
		DynamicObject p = one("mds_plandata", "fcvrnnum", v);
		List<Integer> days = new ArrayList<>();
		p.getDynamicObjectCollection("dateentity").forEach(d -> days.add(day(d.getDate("targetdate"))));
		assertEquals(List.of(4, 11, 18), days);
		assertEquals(2, p.getDynamicObjectCollection("entryentity").size());
		DynamicObject pr = p.getDynamicObjectCollection("entryentity").get(0);
		assertEquals(List.of(5, 7, 8), List.of(pr.getInt("qty1"), pr.getInt("qty2"), pr.getInt("qty3")));
		assertSynced(v, m1.getString("number") + "/4/5", m1.getString("number") + "/11/7",
				m1.getString("number") + "/18/8", m2.getString("number") + "/11/9", m2.getString("number") + "/18/10");
		// The entry that had seq 0 now has 4, while the one at 3 keeps 3.
		assertEquals(List.of(3, 4), List.of(seq(id1), seq(id2)));
	}

	@Test
	void savesAPlanWithoutAVersionAndSyncsTheOthersOfTheBatch() {
		// A versionless plan and a versioned plan are saved in one batch on each form. Both
		// succeed and the versionless plan is stored, but only the versioned plan's quantity 2
		// reaches the forecast data.
		for (String form : new String[] { FC, MDS, MULTI }) {
			DynamicObject v = version(FC.equals(form) ? "0" : "1"), m = material();
			DynamicObject none = plan(form, v, 4), plan = plan(form, v, 4);
			none.set("fcvrnnum", null);
			row(none, m, 1);
			row(plan, m, 2);
			assertTrue(run("save", form, none, plan).isSuccess(), form);
			assertEquals(1, load(form, "id", none.getPkValue()).length, form);
			assertSynced(v, m.getString("number") + "/4/2");
		}
	}

	@Test
	void refusesVersionsNotFitForTheForm() {
		// A version type that does not fit the forecast or MDS form is refused, and so is a
		// version in status A on every form.
		DynamicObject v = version("1");
		refuse(FC, v, p -> row(p, material(), 1), "版本类型为'MDS'，请使用版本类型为'Forecast'的需求版本定义。");
		v = version("0");
		refuse(MDS, v, p -> row(p, material(), 1), "版本类型为'Forecast'，请使用版本类型为'MDS'的需求版本定义。");
		for (String form : new String[] { FC, MDS, MULTI }) {
			v = version(FC.equals(form) ? "0" : "1");
			v.set("status", "A");
			refuse(form, v, p -> row(p, material(), 1), "版本编码'" + v.getString("number") + "'非审核且可用。");
		}
	}

	@Test
	void refusesBadRows() {
		DynamicObject bad = material(), model = saved("bd_productmodel", "number", "PM1", "enable", "1", "status", "A");
		bad.set("status", "A");
		for (String form : new String[] { FC, MDS, MULTI }) {
			String vt = FC.equals(form) ? "0" : "1";
			DynamicObject m = material();
			// Two rows of one material are reported together as rows 1,2.
			refuse(form, version(vt), p -> { row(p, m, 1); row(p, m, 2); }, "第1,2行数据重复，请检查。");
			refuse(form, version(vt), p -> row(p, bad, 1), "物料编码'" + bad.getString("number") + "'非审核且可用。");
			refuse(form, version(vt, "planobject", "productmodel"), p -> row(p, m, 1).set("productmodel_p", model),
					"产品型号'PM1'非审核且可用。");
			refuse(form, version(vt), p -> row(p, m, 3, -5), "'-5'格式有误。");
		}
	}

	@Test
	void refusesRequireTypeAndConfigOfAnotherMaterial() {
		DynamicObject m = material(), other = material();
		DynamicObject type = saved("bd_requiretype", "number", "R2", "independentreq", false);
		// R2 forbids independent demand, and the message ends with a line break. A row planned by
		// product model without a material gets the same message with an empty material number.
		refuse(MDS, version("1"), p -> row(p, m, 1).set("requiretypefield", type),
				"物料‘" + m.getString("number") + "’对应的需求类型‘R2’不允许计划独立需求，请检查后修改。\n");
		refuse(FC, version("0"), p -> row(p, m, 1).set("configid", saved("bd_configuredcode", "number", "C1", "material", other)),
				"物料‘" + m.getString("number") + "’的配置号属于物料‘" + other.getString("number") + "’，请检查后修改。");
		DynamicObject model = saved("bd_productmodel", "number", "PM2", "enable", "1", "status", "C");
		refuse(MDS, version("1", "planobject", "productmodel"), p -> {
			DynamicObject r = row(p, null, 1);
			r.set("productmodel_p", model);
			r.set("requiretypefield", type);
		}, "物料‘’对应的需求类型‘R2’不允许计划独立需求，请检查后修改。\n");
	}

	@Test
	void planScopeIsCheckedOnlyWhenSwitchedOn() {
		DynamicObject m = material(), org = saved("bos_org", "name", "Org1");
		DynamicObject scope = saved("msplan_planscope", "name", "S1", "org", org, "enable", "0");
		scope.getDynamicObjectCollection("entryentity").addNew().set("material", m);
		SaveServiceHelper.save(new DynamicObject[] { scope });
		Consumer<DynamicObject> rows = p -> {
			DynamicObject r = row(p, m, 1);
			r.set("prodorg", org);
			r.set("planscope", scope);
		};
		// The switch is static state, so finally turns it off for the other tests. S1 has enable
		// "0", so with the switch on the row's scope is reported missing, and with it off the same
		// rows save.
		PlanScopeHelper.setEnablePlanScope(true);
		try {
			refuse(FC, version("0"), rows,
					"物料编码'" + m.getString("number") + "',供应组织'Org1'不存在已启用计划范围'S1'。");
		} finally {
			PlanScopeHelper.setEnablePlanScope(false);
		}
		DynamicObject v = version("0"), plan = plan(FC, v, 4, 11);
		rows.accept(plan);
		assertTrue(run("save", FC, plan).isSuccess());
		assertEquals(1, load(FC, "fcvrnnum", v).length);
	}

	@Test
	void refusesMoreThan150Dates() {
		DynamicObject v = version("1");
		DynamicObject parent = plan("mds_plandata", v, 1);
		SaveServiceHelper.save(new DynamicObject[] { parent });
		// The parent already holds one date, and 150 child dates are refused with the message
		// asking to drop one cycle. A version with no parent refuses 151 dates as over 150
		// columns.
		refuse(MULTI, v, p -> dates(p, 150), "版本编码'" + v.getString("number") + "'时间列超长，请减少1个周期。");
		DynamicObject fresh = version("1");
		refuse(MULTI, fresh, p -> dates(p, 151), "版本编码'" + fresh.getString("number") + "'时间列超过150列。");
	}

	/** A plan of the form on the version (dates 4 and 11) with the given rows is refused with msg; nothing stored. */
	static void refuse(String form, DynamicObject v, Consumer<DynamicObject> rows, String msg) {
		DynamicObject plan = plan(form, v, 4, 11);
		rows.accept(plan);
		// The parent plan data's text must be the same before and after, so a refused save leaves
		// it untouched.
		String parent = Arrays.toString(load("mds_plandata", "fcvrnnum", v));
		OperationResult result = run("save", form, plan);
		assertEquals(parent, Arrays.toString(load("mds_plandata", "fcvrnnum", v)), "parent plan data of " + form);
		assertEquals(List.of(msg), result.getMessages(), form);
		assertTrue(result.getSuccessPkIds().isEmpty());
		// Nothing is stored for the form, and no sync log or forecast data exists for the version.
		assertEquals(0, load(form, "fcvrnnum", v).length, form);
		assertEquals(0, load("mds_syncplanlog", "version", v).length, form);
		assertEquals(0, load("mds_data", "fcvrnnum", v).length, form);
	}

	/** One sync log of the version, done, and its forecast data rows (material/day/qty) as expected. */
	static void assertSynced(DynamicObject v, String... expected) {
		DynamicObject log = one("mds_syncplanlog", "version", v);
		assertEquals("C", log.getString("syncresult"));
		assertEquals("A", log.getString("direction"));
		List<String> rows = new ArrayList<>();
		DynamicObject data = one("mds_data", "fcvrnnum", v);
		for (DynamicObject r : data.getDynamicObjectCollection("entryentity")) {
			// Rows read as material number/day/quantity. Both lists are sorted, so row order does
			// not matter, and only the day of month and the integer quantity are compared.
			rows.add(r.getString("material.number") + "/" + day(r.getDate("targetdate")) + "/" + r.getInt("qty"));
		}
		rows.sort(null);
		List<String> want = new ArrayList<>(List.of(expected));
		want.sort(null);
		assertEquals(want, rows);
	}

	/**
	 * Fails, naming the entity, unless exactly one record matches.
	 */
	static DynamicObject one(String entity, String property, Object value) {
		DynamicObject[] found = load(entity, property, value);
		assertEquals(1, found.length, entity);
		return found[0];
	}

	static void dates(DynamicObject plan, int n) {
		plan.getDynamicObjectCollection("dateentity").clear();
		for (int i = 0; i < n; i++) {
			// Taking 28 dates per month keeps every day valid, February included: i = 27 gives day
			// 28 of month 2, i = 28 gives day 1 of month 3, and 150 dates end on day 10 of month
			// 7.
			plan.getDynamicObjectCollection("dateentity").addNew().set("targetdate", date(2027, 2 + i / 28, 1 + i % 28));
		}
	}

	static int day(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).getDayOfMonth();
	}

	static void sql(String sql) throws Exception {
		// Plain JDBC on the URL of the scm route, for a table outside the entity model.
		try (Connection c = DriverManager.getConnection(DB.url(new DBRoute("scm"))); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	static int seq(Object entryId) throws Exception {
		try (Connection c = DriverManager.getConnection(DB.url(new DBRoute("scm"))); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select fseq from t_mds_fcdatatsentry where fentryid = " + entryId)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
