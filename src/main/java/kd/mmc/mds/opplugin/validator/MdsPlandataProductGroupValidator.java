/*
 * Checks that each plan data row's material belongs to the product group chosen on that same row.
 * preparePropertys asks the framework to load the material's productline and the row's
 * productline_p. validate then compares their ids row by row and adds one error per mismatching
 * row, naming the material number, the field caption and the row's product group number.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @说明: 计划数据产品组校验器
 */
public class MdsPlandataProductGroupValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		// Extends the base set rather than replacing it, so the properties the framework already
		// loads stay loaded.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("entryentity.material");
		preparePropertys.add("entryentity.material.productline");
		preparePropertys.add("entryentity.material.productline.id");
		preparePropertys.add("entryentity.productline_p");
		return preparePropertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			// 分录数据
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			// Entities with no rows pass without any check.
			if (entryentity == null || entryentity.isEmpty()) {
				continue;
			}
			//数据校验
			for (DynamicObject entry : entryentity) {
				long materialProductlineId = entry.getLong("material.productline.id");
				long productlineId = entry.getLong("productline_p.id");
				// The comparison is by id only; numbers are read just to build the message.
				if(materialProductlineId != productlineId) {
					String materialNumber = entry.getString("material.number");
					String productlineNumber = entry.getString("productline_p.number");
					DynamicProperty productlineP = entry.getDynamicObjectType().getProperty("productline_p");
					// The label comes from the field metadata in the current locale, so the
					// message follows the form's field caption.
					String fieldName = productlineP.getDisplayName().getLocaleValue();
					String msg = ResManager.loadKDString("物料‘%1$s’的‘%2$s’不是‘%3$s’，请处理。", "MdsPlandataProductGroupValidator_1", "mmc-mds-opplugin");
					this.addErrorMessage(dataEntity, String.format(msg, materialNumber,fieldName,productlineNumber));
				}
			}
		}
	}

}
