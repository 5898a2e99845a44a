/*
 * When plan scopes are switched on, checks that every demand-data entry carrying a plan scope uses
 * one of the enabled scopes for that entry's supply organization and material. The first pass over
 * all rows groups material ids by organization id. This lets one helper call fetch the enabled
 * scopes for the whole batch. The second pass compares each entry's scope against the returned map
 * and adds an error to the owning row for each mismatch. Entries lacking a material or
 * organization are skipped in both passes.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * 需求数据维护-校验计划范围有效性
 */
public class PlanDataPlanScopeValidator extends AbstractValidator {
    @Override
    public void validate() {
        boolean enablePlanScope = PlanScopeHelper.isEnablePlanScope();
        // With the feature off, nothing is collected or queried, so every row passes.
        if (!enablePlanScope) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 收集所有 组织id 物料id，用于查询计划范围
        Map<Long, Set<Long>> orgMaterialPairs = new HashMap<>(16);
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            if (dataEntity == null) {
                continue;
            }
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            if (entryentity == null) {
                continue;
            }
            for (DynamicObject entry : entryentity) {
                long materialId = entry.getLong("material.id");
                long prodorgId = entry.getLong("prodorg.id");
                // An id of zero or below means the reference is empty; such an entry cannot be
                // looked up, so it is left out of the query.
                if (materialId <= 0 || prodorgId <= 0) {
                    continue;
                }
                orgMaterialPairs.computeIfAbsent(prodorgId, k -> new HashSet<>()).add(materialId);
            }
        }
        // 查询已启用计划范围
        Map<String, Set<Long>> planScopeIdsMap = FCPlanDataHelper.getPlanScopeIdsMap(orgMaterialPairs);

        // 校验
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            if (dataEntity == null) {
                continue;
            }
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            if (entryentity == null) {
                continue;
            }
            for (DynamicObject entry : entryentity) {
                // An entry with no plan scope passes, so the scope field stays optional and only
                // filled scopes are checked.
                long planscopeId = entry.getLong("planscope.id");
                if (planscopeId <= 0) {
                    continue;
                }
                long materialId = entry.getLong("material.id");
                long prodorgId = entry.getLong("prodorg.id");
                if (materialId <= 0 || prodorgId <= 0) {
                    continue;
                }
                // 计划范围属于该组织物料的已启用计划范围时通过
                Set<Long> validPlanScopeIds = planScopeIdsMap.get(prodorgId + "_" + materialId);
                if (validPlanScopeIds != null && validPlanScopeIds.contains(planscopeId)) {
                    continue;
                }

                // 校验错误
                String materialNumber = entry.getString("material.number");
                String prodorgName = entry.getString("prodorg.name");
                String planscopeName = entry.getString("planscope.name");

                // One message is added per failing entry and attached to its row, so a row with
                // three bad entries receives three messages.
                this.addErrorMessage(rowDataEntity, String.format(
                        ResManager.loadKDString("物料编码'%1$s',供应组织'%2$s'不存在已启用计划范围'%3$s'。",
                                "PlanDataPlanScopeValidator_0", "mmc-mds-opplugin"),
                    materialNumber, prodorgName, planscopeName));
            }
        }
    }
}
