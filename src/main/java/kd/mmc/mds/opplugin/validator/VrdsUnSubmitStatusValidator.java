/*
 * A demand version can be unsubmitted only when it is submitted (B) or audited (C); any other
 * status adds an error naming the version.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 需求版本撤销提交状态校验器
 */
public class VrdsUnSubmitStatusValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject vrds = dataEntity.getDataEntity();
			String status = vrds.getString("status");
			if (!"B".equals(status) && !"C".equals(status)) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("需求版本'%s'不是已提交或已审核状态，不能撤销提交。",
						"VrdsUnSubmitStatusValidator_1", "mmc-mds-opplugin"), vrds.getString("number")));
			}
		}
	}
}
