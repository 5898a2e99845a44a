/*
 * Validates demand-data bills against their version definition (fcvrnnum) and their entry lines.
 * preparePropertys makes sure the version, material and product-model fields read later are loaded
 * before validate runs. For each row, validate checks several things. The version type must match
 * the form's entity key, and the version must have the required enable and status values. The
 * entries must pass a uniqueness check. Each entry's material or product model must have the
 * required status. When the version disallows negatives, no period quantity may be below zero.
 * Every failed check adds its own message, and no check stops the others.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * 需求数据维护校验器
 */
public class PlanDataValidator extends AbstractValidator {
	/**
	 * Maps each of the three form entity keys to the version-type code that form accepts; any
	 * other key yields null and skips the type comparison.
	 */
	private static final Map<String, String> vrdsRelPlan = new HashMap<>(4);
	/**
	 * Turns a version-type code into the name shown in the mismatch message; an unknown code gives
	 * null in the text.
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
	public Set<String> preparePropertys() {
		// Extends the parent's field list so the version and entry reference fields used below are
		// loaded along with the bill.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("fcvrnnum.number");
		preparePropertys.add("fcvrnnum.vertype");
		preparePropertys.add("fcvrnnum.enable");
		preparePropertys.add("fcvrnnum.status");
		preparePropertys.add("fcvrnnum.minus");
		preparePropertys.add("entryentity.material.enable");
		preparePropertys.add("entryentity.material.status");
		preparePropertys.add("entryentity.material.number");
		preparePropertys.add("fcvrnnum.planobject");
		preparePropertys.add("entryentity.productmodel_p.enable");
		preparePropertys.add("entryentity.productmodel_p.status");
		preparePropertys.add("entryentity.productmodel_p.number");
		return preparePropertys;
	}
	@Override
	public void validate() {
		String entityKey = this.entityKey;
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity rowDataEntity : dataEntities) {
			DynamicObject dataEntity = rowDataEntity.getDataEntity();
			if(dataEntity != null){
				DynamicObject fcvrnnum = dataEntity.getDynamicObject("fcvrnnum");
				DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
				if(fcvrnnum != null){
					String verType = fcvrnnum.getString("vertype");
					String fcvrnnumNumber = fcvrnnum.getString("number");
				    String fcvrnnumEnable = fcvrnnum.getString("enable");
				    String fcvrnnumStatus = fcvrnnum.getString("status");
					boolean minus = fcvrnnum.getBoolean("minus");
					String planType = "0";
					// The type and version-state checks run only when an entity key is set;
					// without one, only the uniqueness and entry checks apply.
					if(entityKey != null && StringUtils.isNotEmpty(entityKey)) {
						planType = vrdsRelPlan.get(entityKey);
						// For example, on mds_mdsplandata planType is "1", so a version whose
						// vertype is "0" fails with a message naming Forecast and MDS.
						if(planType != null && !planType.equals(verType)) {
							String verTypeName = vertypeMap.get(verType);
							String planTypeName = vertypeMap.get(planType);
							this.addErrorMessage(rowDataEntity,String.format(ResManager.loadKDString("版本类型为'%1$s'，请使用版本类型为'%2$s'的需求版本定义。",
									"PlanDataValidator_4", "mmc-mds-opplugin"), verTypeName,planTypeName));
						}

						// The version needs enable "1" and status "C" together; this check still
						// runs when the entity key has no entry in vrdsRelPlan.
						if (!"1".equals(fcvrnnumEnable) || !"C".equals(fcvrnnumStatus)) {
							this.addErrorMessage(rowDataEntity,String.format(ResManager.loadKDString("版本编码'%s'非审核且可用。",
				       			"PlanDataValidator_1", "mmc-mds-opplugin"), fcvrnnumNumber));
						}
					}
					if (entryentity != null) {
						// The helper returns a ready message, or an empty string when the entries
						// under this version raise no conflict.
						String uniqueMsg = FCPlanDataHelper.checkUnique(fcvrnnum.getPkValue(), entryentity, false);
						if (StringUtils.isNotEmpty(uniqueMsg)) {
							this.addErrorMessage(rowDataEntity, uniqueMsg);
						}
						String planobject = fcvrnnum.getString("planobject");
						// The version's plan object decides, for every entry, whether the product
						// model or the material is checked.
						boolean isProductModel = "productmodel".equals(planobject);
						for (DynamicObject entry : entryentity) {
							if (isProductModel) {
								DynamicObject productModel = entry.getDynamicObject("productmodel_p");
								if (productModel == null) {
									this.addErrorMessage(rowDataEntity,
										ResManager.loadKDString("产品型号不能为空。", "MdsPlanDataValidator_5", "mmc-mds-opplugin"));
								} else {
									String pmEnable = productModel.getString("enable");
									String pmStatus = productModel.getString("status");
									String pmNumber = productModel.getString("number");
									if (!"C".equals(pmStatus) || !"1".equals(pmEnable)) {
										this.addErrorMessage(rowDataEntity,
											String.format(ResManager.loadKDString("产品型号'%s'非审核且可用。", "MdsPlanDataValidator_6", "mmc-mds-opplugin"), pmNumber));
									}
								}
							} else {
								String materialEnable = entry.getString("material.enable");
								String materialStatus = entry.getString("material.status");
								String materialNumber = entry.getString("material.number");
								if (!"C".equals(materialStatus) || !"1".equals(materialEnable)) {
									this.addErrorMessage(rowDataEntity,
										String.format(ResManager.loadKDString("物料编码'%s'非审核且可用。", "PlanDataValidator_2", "mmc-mds-opplugin"), materialNumber));
								}
							}
							// When minus is true, negative quantities are allowed and the period
							// scan is skipped entirely.
							if(!minus) {
								// 不允许负数时，各期数量不能小于0
								for (int i = 1; i <= 150; i++) {
									// Fields qty1 to qty150 are read by name, and empty ones are
									// ignored. Each negative value adds its own message quoting
									// the raw text, so an entry with qty3 = -5 and qty7 = -1
									// yields two messages.
									BigDecimal bigDecimal = entry.getBigDecimal("qty" + i);
									String bigDecimalStr = entry.getString("qty" + i);
									if(bigDecimal != null){
										if (BigDecimal.ZERO.compareTo(bigDecimal) > 0) {
											this.addErrorMessage(rowDataEntity,String.format(ResManager.loadKDString("'%s'格式有误。","PlanDataValidator_3", "mmc-mds-opplugin"), bigDecimalStr));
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
}
