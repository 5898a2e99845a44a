/*
 * Fills derived values on product groups before they are saved: each group's number and name are
 * taken from its product line, and each entry's unit from its material's base unit.
 * onPreparePropertys loads the referenced product line and material fields that this copying
 * reads.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @className: MdsProductGroupSaveOp
 * @Description: 保存前取值
 */
public class MdsProductGroupSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("productline.number");
		e.getFieldKeys().add("productline.name");
		e.getFieldKeys().add("entryentity.unit");
		e.getFieldKeys().add("entryentity.material");
		e.getFieldKeys().add("entryentity.material.baseunit");
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] productGroups = e.getDataEntities();
		for (DynamicObject productGroup : productGroups) {
			// Number and name are always overwritten, so values typed on the group itself never
			// survive a save.
			productGroup.set("number",productGroup.get("productline.number"));
			productGroup.set("name",productGroup.get("productline.name"));
			DynamicObjectCollection entryentity = productGroup.getDynamicObjectCollection("entryentity");
			// A group with no entries skips the unit step and still gets its number and name.
			if (entryentity != null && !entryentity.isEmpty()) {
				for (DynamicObject dynamicObject : entryentity) {
					// Any unit entered on the row is replaced by the material's base unit.
					dynamicObject.set("unit",dynamicObject.get("material.baseunit"));
				}
			}
		}
	}
}
