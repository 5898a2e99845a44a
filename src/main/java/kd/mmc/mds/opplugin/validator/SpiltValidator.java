/*
 * Checks bills before the split operation. A bill must be in status "C", and its version's cycle
 * type must allow splitting into a chosen target version. validate hands all rows to
 * checkCycleType, which records errors instead of stopping. A single row can therefore collect
 * both a status error and a cycle-type error.
 */
package kd.mmc.mds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 分解
 */
public class SpiltValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entitys = this.getDataEntities();
        checkCycleType(entitys);
    }

    /**
     * 校验单据确认状态及版本周期类型
     * @param entitys
     */
    private void checkCycleType(ExtendedDataEntity[] entitys) {
        // Each row reads the version's cytype and number, plus the bill's status and display name,
        // which are used only in messages.
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObject fcvrnnum = dataEntity.getDynamicObject("fcvrnnum");
            String cytype = fcvrnnum.getString("cytype");
            String number = fcvrnnum.getString("number");
            String billstatus = dataEntity.getString("billstatus");
            String localeValue = dataEntity.getDataEntityType().getDisplayName().getLocaleValue();
            // Any status other than "C" fails. The message labels "B" as submitted and every other
            // value with the draft label.
            if(!"C".equals(billstatus)){
                String billStatus = ResManager.loadKDString("暂存","CalSetingUtils_1", "mmc-mds-common");
                if("B".equals(billstatus)){
                    billStatus = ResManager.loadKDString("已提交","CalSetingUtils_2", "mmc-mds-common");
                }
                this.addErrorMessage(entity,String.format(ResManager.loadKDString("'%1$s'的确认状态为'%2$s'，请确认。","CalSetingUtils_3", "mmc-mds-common"),localeValue,billStatus));
            }
            // cytype "0" is rejected outright, and "1" and "3" require a target version. Any other
            // value passes without checking a target.
            if("0".equals(cytype)){
                // 该周期类型不能分解
                this.addErrorMessage(entity,ResManager.loadKDString("当前周期不能分解。","CalSetingUtils_4", "mmc-mds-common"));
            } else if("1".equals(cytype) || "3".equals(cytype)){
                // 目标版本周期类型不能为3
                DynamicObject splittarget = dataEntity.getDynamicObject("splittarget");
                if(splittarget == null){
                    this.addErrorMessage(entity,ResManager.loadKDString("请选择分解目标版本。","CalSetingUtils_5", "mmc-mds-common"));
                } else {
                    String targetNumber = splittarget.getString("number");
                    String targetCytype = splittarget.getString("cytype");
                    // Only a target with cytype "3" is rejected. For example, a type-"1" version
                    // splitting into a type-"3" target fails, and the message names both version
                    // numbers.
                    if("3".equals(targetCytype)){
                        this.addErrorMessage(entity,String.format(ResManager.loadKDString("需求版本'%1$s'的周期类型不小于当前需求版本'%2$s'，请检查。","CalSetingUtils_6", "mmc-mds-common"),targetNumber,number));
                    }
                }
            }
        }
    }
}
