/*
 * Checks that each row's configured code belongs to the row's own material. A row whose configid
 * record carries another material adds one error naming both material numbers; rows without a
 * configid pass.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 计划数据-配置号校验器
 */
public class PlanDataConfigValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
				if (entry.get("configid") != null && entry.getLong("configid.material.id") != entry.getLong("material.id")) {
					String msg = ResManager.loadKDString("物料‘%1$s’的配置号属于物料‘%2$s’，请检查后修改。",
							"PlanDataConfigValidator_1", "mmc-mds-opplugin");
					addErrorMessage(dataEntity, String.format(msg, entry.getString("material.number"),
							entry.getString("configid.material.number")));
				}
			}
		}
	}
}
