/*
 * Validates multi-version plan data and, for each entity that passes, creates or links a parent
 * plan data record. Under a distributed lock keyed by the version id, it checks that the merged
 * date columns fit within 150, then the version type, enable and status, row uniqueness, material
 * or product model state and negative quantities. If the entity has no error by then,
 * FCPlanDataHelper.createPlanData returns the parent id. The entity's date rows are then cleared,
 * its org is replaced by the parent's org and every row gets the parent id. The lock is released
 * in finally whatever happens.
 */
package kd.mmc.mds.opplugin.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * 多版本计划数据校验器
 *
 */
public class MultiPlanDataValidator extends AbstractValidator {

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
		String entityKey = this.entityKey;
		long userId = RequestContext.get().getCurrUserId();
		BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
			DynamicObject dynamicObject = rowDataEntity.getDataEntity();
			if (dynamicObject != null) {
				DynamicObject fcvrnnum = dynamicObject.getDynamicObject("fcvrnnum");
				DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
				// Entities without a version are skipped entirely: no checks, no lock and no
				// parent creation.
				if (fcvrnnum != null) {
					String verType = fcvrnnum.getString("vertype");
					String fcvrnnumNumber = fcvrnnum.getString("number");
					String fcvrnnumEnable = fcvrnnum.getString("enable");
					String fcvrnnumStatus = fcvrnnum.getString("status");
					String planType = "0";
					boolean minus = fcvrnnum.getBoolean("minus");
					
					//计划数据加锁，避免重复创建
					DLock dLock = DLock.create(fcvrnnum.getPkValue() + "_createParentPlanData");
					// 对其加锁
					dLock.lock();
					try {
						// 其他校验
						// 1、时间列是否超过最大值
						checkDateOverflow(rowDataEntity);
						
						// With no entity key, the type and status checks are skipped; an unknown
						// key gives a null planType, which skips only the type check.
						if (entityKey != null && StringUtils.isNotEmpty(entityKey)) {
							planType = vrdsRelPlan.get(entityKey);
							// 校验版本类型
							if (planType != null && !planType.equals(verType)) {
								String verTypeName = vertypeMap.get(verType);
								String planTypeName = vertypeMap.get(planType);
								this.addErrorMessage(rowDataEntity,
										String.format(ResManager.loadKDString("版本类型为'%1$s'，请使用版本类型为'%2$s'的需求版本定义。",
												"MultiPlanDataValidator_5", "mmc-mds-opplugin"),
												verTypeName, planTypeName));
							}
							// 校验版本是否可用审核
							if (!"1".equals(fcvrnnumEnable) || !"C".equals(fcvrnnumStatus)) {
								this.addErrorMessage(rowDataEntity,
										String.format(ResManager.loadKDString("版本编码'%s'非审核且可用。",
												"MultiPlanDataValidator_1", "mmc-mds-opplugin"),
												fcvrnnumNumber));
							}
						}

						if (entryentity != null) {
							// 校验是否重复
							String uniqueMsg = FCPlanDataHelper.checkUnique(fcvrnnum.getPkValue(), entryentity, false);
							if (StringUtils.isNotEmpty(uniqueMsg)) {
								this.addErrorMessage(rowDataEntity, uniqueMsg);
							}
							// 校验物料或产品型号是否审核且可用，判断物料是否可用审核，如果是，判断负数
							String planobject = fcvrnnum.getString("planobject");
							// The version's planobject decides whether rows are checked by product
							// model or by material.
							boolean isProductModel = "productmodel".equals(planobject);// true：产品型号
																						// false:物料
							for (DynamicObject entry : entryentity) {
								if (isProductModel) {
									DynamicObject productModel = entry.getDynamicObject("productmodel_p");
									if (productModel == null) {
										this.addErrorMessage(rowDataEntity,
												ResManager.loadKDString("产品型号不能为空。", "MdsPlanDataValidator_5",
														"mmc-mds-opplugin"));
									} else {
										String pmEnable = productModel.getString("enable");
										String pmStatus = productModel.getString("status");
										String pmNumber = productModel.getString("number");
										if (!"C".equals(pmStatus) || !"1".equals(pmEnable)) {
											this.addErrorMessage(rowDataEntity, String.format(
													ResManager.loadKDString("产品型号'%s'非审核且可用。",
															"MdsPlanDataValidator_6", "mmc-mds-opplugin"),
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
														"MultiPlanDataValidator_2", "mmc-mds-opplugin"),
														materialNumber));
									}
								}
								// 校验不允许负数数量
								if (!minus) {
									for (int i = 1; i <= 150; i++) {
										String fieldName = "qty" + i;
										// 分录上不一定存在全部数量列
										if (entry.containsProperty(fieldName)) {
											BigDecimal bigDecimal = entry.getBigDecimal(fieldName);
											String bigDecimalStr = entry.getString(fieldName);
											// Only negative values fail; zero and null pass.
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

						// 校验通过的数据自动生成父计划数据
						List<ExtendedDataEntity> falseData = this.getFalseDataEntities();
						if (!falseData.contains(rowDataEntity)) {
							StringBuilder msg = new StringBuilder();
							Object plandataId = FCPlanDataHelper.createPlanData(dynamicObject, msg);
							// A null id means creation failed, and the text the helper wrote into
							// msg becomes the error.
							if (plandataId == null) {
								this.addErrorMessage(rowDataEntity, msg.toString());
							} else {
								// 清空时间列
								DynamicObjectCollection dateentity = dynamicObject.getDynamicObjectCollection("dateentity");
								dateentity.clear();
								// The cleared collection is set back on the entity so the change
								// is kept on the object being saved.
								dynamicObject.set("dateentity", dateentity);
								
								// 计划组织覆盖为父计划数据组织
								DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingleFromCache(plandataId, "mds_plandata");
								// If the parent can't be loaded from cache, org is left unchanged.
								if (mds_plandata != null) {
									dynamicObject.set("org", mds_plandata.get("org"));
								}
								// Every row is pointed at the parent, not only the newly added
								// ones.
								for (DynamicObject entry : entryentity) {
									entry.set("parentid", plandataId);
								}
							}
						}
					} finally {
						dLock.unlock();
					}
				}
			}
		}
	}

	/**
	 * 时间列是否超过最大值
	 * 
	 * @param rowDataEntity 待校验的数据
	 */
	private void checkDateOverflow(ExtendedDataEntity rowDataEntity) {
		// Counts the distinct dates across the stored plan data of the same version and the
		// entity's own date rows, and reports how many periods to drop when the count exceeds 150.
		DynamicObject dynamicObject = rowDataEntity.getDataEntity();
		Set<String> allDateStr= new HashSet<>(256);
		if (dynamicObject == null) return;
		DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
		if (version == null) return;
		// 新增过程中，数据可能已存在，取版本内已存在数据
		QFilter filter = new QFilter("fcvrnnum", "=", version.getPkValue());
		// Only the id of one mds_plandata on this version is queried, and the full record is
		// loaded next for its date rows. If none exists yet, the method returns with no error and
		// the entity's own dates are not counted.
		DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[] { filter });
		if (mds_plandata == null) return;
		DynamicObject mds_plandataObj = BusinessDataServiceHelper.loadSingle(mds_plandata.getPkValue(), "mds_plandata");
		//父子计划数据时间列合并，按时间维度去重
		DynamicObjectCollection childDateentity = dynamicObject.getDynamicObjectCollection("dateentity");
		DynamicObjectCollection parentDateentity = mds_plandataObj.getDynamicObjectCollection("dateentity");
		// Dates are reduced to the day, so two targetdate values on the same day with different
		// times count once.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (DynamicObject entity : parentDateentity) {
			Date date = entity.getDate("targetdate");
			String dateStr  = sdf.format(date);
			allDateStr.add(dateStr);
		}
		for (DynamicObject entity : childDateentity) {
			Date date = entity.getDate("targetdate");
			String dateStr  = sdf.format(date);
			allDateStr.add(dateStr);
		}
		// Example: 120 distinct days on the parent plus 40 new days on the entity give 160, and
		// the message asks to remove 10 periods.
		if (allDateStr.size() > 150) {
			String verNum = version.getString("number");
			this.addErrorMessage(rowDataEntity,
					String.format(ResManager.loadKDString("版本编码'%s'时间列超长，请减少%d个周期。",
							"MultiPlanDataValidator_4", "mmc-mds-opplugin"),
							verNum, allDateStr.size() - 150));
		}
	}

}
