/*
 * Validates a product group: every row's material must belong to the header's product group, and
 * the rows' ratio values must add up to exactly 100. One pass over the rows both sums ratio and
 * compares each material's productline id with the header's, adding an error per mismatching row.
 * The sum check runs after the loop and adds at most one error per entity.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @说明: 产品组校验器
 */
public class MdsProductGroupValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		// Loads the header product group and, for each row, the material's productline and the
		// ratio used below.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("productline");
		preparePropertys.add("entryentity.material");
		preparePropertys.add("entryentity.material.productline");
		preparePropertys.add("entryentity.material.productline.id");
		preparePropertys.add("entryentity.ratio");
		return preparePropertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			//初始化所有物料比例之和
			BigDecimal total = BigDecimal.ZERO;
			//产品组ID
			long productlineId = dynamicObject.getLong("productline.id");
			// 分录数据
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			if (entryentity != null && !entryentity.isEmpty()) {
				//校验
				for (DynamicObject entry : entryentity) {
					//计算所有物料比例之和
					if(entry.get("ratio") != null) {
						total =	total.add(entry.getBigDecimal("ratio"));
					}
					long rowProductlineId = entry.getLong("material.productline.id");
					// Compares against the header's product group id read once before the loop.
					if(rowProductlineId != productlineId) {
						String materialNumber = entry.getString("material.number");
						String productlineNumber = dynamicObject.getString("productline.number");
						DynamicProperty productlineP = dynamicObject.getDynamicObjectType().getProperty("productline");
						String fieldName = productlineP.getDisplayName().getLocaleValue();
						String msg = ResManager.loadKDString("物料‘%1$s’的‘%2$s’不是‘%3$s’，请处理。", "MdsProductGroupValidator_2", "mmc-mds-opplugin");
						this.addErrorMessage(dataEntity, String.format(msg, materialNumber,fieldName,productlineNumber));
					}
				}
			}
			//校验比例之和是否为100
			if(total.compareTo(BigDecimal.valueOf(100)) != 0) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("该产品组的比例之和不为100，请检查。", "MdsProductGroupValidator_1", "mmc-mds-opplugin"));
			}
		}
	}

}
