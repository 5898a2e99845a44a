/*
 * Tests three product-related operations: refreshproduct on DPS plans, the product group save with
 * its validator, and the plan save with the product group validator. The line and group helpers
 * build product lines and unsaved groups. The tests read the stored records back and compare them
 * with the materials, or compare the returned messages in order. Each test registers its own
 * plug-ins before running.
 */
package kd.mmc.mds.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.opplugin.validator.MdsPlandataProductGroupValidator;
import kd.mmc.mds.opplugin.validator.MdsProductGroupValidator;

/** Jobs 10 to 12: product fields on plan rows, product groups, plan rows against their group. */
class ProductGroupTest extends PlanTestBase {
	static final String GROUP = "mds_productgroup";

	static DynamicObject line(String number) {
		// The name is derived from the number, so the group test can check that both are copied
		// from the line.
		return saved("bd_productline", "number", number, "name", number + " name");
	}

	/**
	 * Arguments alternate a material and an Integer ratio; a ratio of another type fails the cast.
	 * The group is returned unsaved so the save operation under test stores it.
	 */
	static DynamicObject group(DynamicObject line, Object... materialRatios) {
		DynamicObject group = ORM.create().newDynamicObject(GROUP);
		// The test expects save to replace this with the product line's number.
		group.set("number", "typed");
		group.set("productline", line);
		for (int i = 0; i < materialRatios.length; i += 2) {
			DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
			row.set("material", materialRatios[i]);
			row.set("ratio", BigDecimal.valueOf((Integer) materialRatios[i + 1]));
		}
		return group;
	}

	@Test
	void refreshProductTakesEachRowsProductFieldsFromItsMaterial() {
		OperationServiceHelper.register("mds_dpsplandata", "refreshproduct", PlandataRefreshProductOp.class);
		DynamicObject[] m = new DynamicObject[2];
		for (int i = 0; i < 2; i++) {
			// Each material gets its own line (R0, R1) and new family, series and model records,
			// so a mix-up between rows would show.
			m[i] = material("productline", line("R" + i), "productfamily", saved("bd_productfamily"),
					"productseries", saved("bd_productseries"), "productmodel", saved("bd_productmodel"));
		}
		DynamicObject plan = plan("mds_dpsplandata", version("2"), 1);
		// Row 0 starts with the other material's line, so the test checks that refresh overwrites
		// a wrong value and does not just fill blanks.
		row(plan, m[0], 5).set("productline_p", m[1].get("productline"));
		row(plan, m[1], 7);
		SaveServiceHelper.save(new DynamicObject[] { plan });

		assertTrue(run("refreshproduct", "mds_dpsplandata", plan.getPkValue()).isSuccess());
		List<DynamicObject> rows = load("mds_dpsplandata", "id", plan.getPkValue())[0]
				.getDynamicObjectCollection("entryentity");
		assertEquals(2, rows.size());
		for (int i = 0; i < 2; i++) {
			for (String field : new String[] { "productline", "productfamily", "productseries", "productmodel" }) {
				// Every field of row i must equal the same field of its material m[i], with the
				// "_p" suffix on the row side.
				assertEquals(m[i].get(field), rows.get(i).get(field + "_p"), field + " of row " + i);
			}
		}
	}

	@Test
	void saveGroupTakesNumberNameAndUnitsFromProductLineAndMaterials() {
		OperationServiceHelper.register(GROUP, "save", MdsProductGroupSaveOp.class, MdsProductGroupValidator.class);
		DynamicObject line = line("G1");
		DynamicObject pcs = saved("bd_measureunits", "number", "pcs");
		DynamicObject kg = saved("bd_measureunits", "number", "kg");
		// The ratios 40 and 60 add up to 100, so this group should pass the validator.
		DynamicObject group = group(line, material("productline", line, "baseunit", pcs), 40,
				material("productline", line, "baseunit", kg), 60);

		assertTrue(run("save", GROUP, group).isSuccess());
		DynamicObject stored = load(GROUP, "id", group.getPkValue())[0];
		assertEquals("G1", stored.getString("number"));
		assertEquals("G1 name", stored.getString("name"));
		List<DynamicObject> rows = stored.getDynamicObjectCollection("entryentity");
		// Each row's unit is expected to come from its material's base unit.
		assertEquals(pcs, rows.get(0).get("unit"));
		assertEquals(kg, rows.get(1).get("unit"));
	}

	@Test
	void saveGroupRefusesRatiosNotMaking100AndAMaterialOfAnotherLine() {
		OperationServiceHelper.register(GROUP, "save", MdsProductGroupSaveOp.class, MdsProductGroupValidator.class);
		DynamicObject line = line("G2");
		DynamicObject other = material("productline", line("G3"));
		// The ratios 50 and 30 add up to 80, short of 100.
		DynamicObject badRatios = group(line, material("productline", line), 50, material("productline", line), 30);
		// The ratios here add up to 100, but "other" belongs to line G3 instead of G2.
		DynamicObject badMaterial = group(line, material("productline", line), 60, other, 40);

		OperationResult result = run("save", GROUP, badRatios, badMaterial);
		assertEquals(List.of("该产品组的比例之和不为100，请检查。",
				"物料‘" + other.getString("number") + "’的‘productline’不是‘G2’，请处理。"), result.getMessages());
		// Neither group may be stored.
		assertEquals(0, load(GROUP, "productline", line).length);
	}

	@Test
	void planSaveRefusesARowWhoseMaterialIsOfAnotherProductLine() {
		OperationServiceHelper.register("mds_forecastplandata", "save", MdsPlandataProductGroupValidator.class);
		DynamicObject line = line("P1");
		DynamicObject other = material("productline", line("P2"));
		DynamicObject version = version("0");
		DynamicObject good = plan("mds_forecastplandata", version, 1);
		row(good, material("productline", line), 1).set("productline_p", line);
		row(good, material("productline", line), 2).set("productline_p", line);
		DynamicObject bad = plan("mds_forecastplandata", version, 1);
		row(bad, material("productline", line), 3).set("productline_p", line);
		// The row says P1, but its material belongs to P2, so the whole plan should be refused.
		row(bad, other, 4).set("productline_p", line);

		OperationResult result = run("save", "mds_forecastplandata", good, bad);
		assertEquals(List.of("物料‘" + other.getString("number") + "’的‘productline_p’不是‘P1’，请处理。"),
				result.getMessages());
		DynamicObject[] stored = load("mds_forecastplandata", "fcvrnnum", version);
		// Only the good plan reaches the store.
		assertEquals(1, stored.length);
		assertEquals(good.getPkValue(), stored[0].getPkValue());
	}
}
