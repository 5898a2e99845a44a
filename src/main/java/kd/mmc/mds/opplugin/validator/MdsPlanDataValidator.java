/*
 * Validates traditional plan data against its demand version, and first binds the current user's
 * new rows to a child plan data record. For each entity with a version it asks FCPlanDataHelper for
 * a child plan id and stamps it on unbound rows that the current user edited. It then checks the version's
 * type
 * against the form key, the version's enable and status, row uniqueness, the state of each row's
 * material or product model, and negative values in qty1 to qty150. Every failure adds its own
 * error, so one entity can collect several.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * 传统数据计划校验器
 */
public class MdsPlanDataValidator extends AbstractValidator {

	/**
	 * Maps the form's entity key to the version-type code that its version must carry.
	 */
	private static final Map<String, String> vrdsRelPlan = new HashMap<>(4);
	/**
	 * Maps a version-type code to the name shown in the type-mismatch message.
	 */
	private static final Map<String, String> vertypeMap = new HashMap<>(4);

	static {
		vrdsRelPlan.put("mds_forecastplandata", "0");
		vrdsRelPlan.put("mds_mdsplandata", "1");
		vrdsRelPlan.put("mds_dpsplandata", "2");
		vertypeMap.put("0", "Forecast");
		vertypeMap.put("1", "MDS");
		vertypeMap.put("2", "DPS");
	}
	
	@Override
	public void validate() {
		// The current user decides which rows receive the child plan id below.
		long userId = RequestContext.get().getCurrUserId();
		String entityKey = this.entityKey;
		for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
			DynamicObject dynamicObject = rowDataEntity.getDataEntity();
			if(dynamicObject != null) {
				DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
				DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
				// Without a version there is no child plan data to bind the rows to.
				Object childPlandataId = version == null ? null
						: FCPlanDataHelper.createChildPlanData(version.getPkValue(), userId, dynamicObject);
				for (DynamicObject entry : entryentity) {
					long childid = entry.getLong("childid");
					// Only rows not yet bound (childid 0) are changed, and only when the helper
					// returned an id; rows edited by other users keep childid 0.
					if (childid == 0 && childPlandataId != null) {
						long editUser = entry.getLong("edituser.id");
						if (editUser == userId) {
							entry.set("childid", childPlandataId);
						}
					}
				}
				//其他校验
				DynamicObject fcvrnnum = dynamicObject.getDynamicObject("fcvrnnum");
				if(fcvrnnum!=null) {
					String verType = fcvrnnum.getString("vertype");
					String fcvrnnumNumber = fcvrnnum.getString("number");
					String fcvrnnumEnable = fcvrnnum.getString("enable");
					String fcvrnnumStatus = fcvrnnum.getString("status");
					String planType = "0";
					boolean minus = fcvrnnum.getBoolean("minus");
					// With no entity key, the type and status checks are skipped; a key missing
					// from vrdsRelPlan gives a null planType, which skips only the type check.
					if(entityKey != null && StringUtils.isNotEmpty(entityKey) ) {
						planType = vrdsRelPlan.get(entityKey);
						//校验版本类型
						if(planType!=null && !planType.equals(verType)) {
							String verTypeName = vertypeMap.get(verType);
							String planTypeName = vertypeMap.get(planType);
							this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本类型为'%1$s'，请使用版本类型为'%2$s'的需求版本定义。",
									"MdsPlanDataValidator_4", "mmc-mds-opplugin"), verTypeName, planTypeName));
						}
						//校验版本是否可用审核
						if(!"1".equals(fcvrnnumEnable) || !"C".equals(fcvrnnumStatus)) {
							this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("版本编码'%s'非审核且可用。",
									"MdsPlanDataValidator_1", "mmc-mds-opplugin"), fcvrnnumNumber));
						}
					}
					if(entryentity != null) {
						//校验是否重复
						String uniqueMsg = FCPlanDataHelper.checkUnique(fcvrnnum.getPkValue(), entryentity, true);
						if(StringUtils.isNotEmpty(uniqueMsg)) {
							this.addErrorMessage(rowDataEntity, uniqueMsg);
						}
						//校验物料或产品型号是否审核且可用，判断物料是否可用审核，如果是，判断负数
						String planobject = fcvrnnum.getString("planobject");
						// The version's planobject decides whether rows are checked by product
						// model or by material.
						boolean isProductModel = "productmodel".equals(planobject);// true：产品型号 false:物料
						for (DynamicObject entry : entryentity) {
							if (isProductModel) {
								DynamicObject productModel = entry.getDynamicObject("productmodel_p");
								if (productModel == null) {
									this.addErrorMessage(rowDataEntity, ResManager.loadKDString("产品型号不能为空。",
											"MdsPlanDataValidator_5", "mmc-mds-opplugin"));
								} else {
									String pmEnable = productModel.getString("enable");
									String pmStatus = productModel.getString("status");
									String pmNumber = productModel.getString("number");
									if (!"C".equals(pmStatus) || !"1".equals(pmEnable)) {
										this.addErrorMessage(rowDataEntity, String.format(
												ResManager.loadKDString("产品型号'%s'非审核且可用。", "MdsPlanDataValidator_6",
														"mmc-mds-opplugin"),
												pmNumber));
									}
								}
							} else {
								String materialEnable = entry.getString("material.enable");
								String materialStatus = entry.getString("material.status");
								String materialNumber = entry.getString("material.number");
								if (!"C".equals(materialStatus) || !"1".equals(materialEnable)) {
									this.addErrorMessage(rowDataEntity,
											String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。",
													"MdsPlanDataValidator_2", "mmc-mds-opplugin"),
													materialNumber));
								}
							}
							//校验不允许负数数量
							if (!minus) {
								// Walks a fixed range of 150 quantity columns; each negative value
								// adds an error that shows its text, while zero and null pass.
								for (int i = 1; i <= 150; i++) {
									BigDecimal bigDecimal = entry.getBigDecimal("qty" + i);
									String bigDecimalStr = entry.getString("qty" + i);
									if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) > 0) {
										this.addErrorMessage(rowDataEntity, String.format(
												ResManager.loadKDString("'%s'格式有误。", "PlanDataValidator_3",
														"mmc-mds-opplugin"),
												bigDecimalStr));
									}

								}
							}

						}

					}
				}
			}
		}
	}

}
