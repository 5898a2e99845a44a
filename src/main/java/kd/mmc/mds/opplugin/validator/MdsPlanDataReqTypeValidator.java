/*
 * Rejects plan data whose entry rows use a requirement type that does not allow independent
 * requirements. It first gathers the requirement-type keys of every row across all entities and
 * loads those bd_requiretype records from cache in one call. It then walks each entity's rows and
 * reads the independentreq flag from the cached record. All failing rows of one entity are joined
 * into a single error.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划数据-需求类型独立需求校验器
 */
public class MdsPlanDataReqTypeValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Rows with no requirement type are filtered out so getPkValue is never called on null;
		// the same key can appear more than once in the array.
		Object[] typeIds = Arrays.stream(getDataEntities())
				.flatMap(d -> d.getDataEntity().getDynamicObjectCollection("entryentity").stream())
				.filter(e -> Objects.nonNull(e.get("requiretypefield")))
				.map(entry -> entry.getDynamicObject("requiretypefield").getPkValue()).toArray();
		Map<Object, DynamicObject> typeMap = BusinessDataServiceHelper.loadFromCache(typeIds,
				"bd_requiretype");
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			StringBuilder builder = new StringBuilder();
			DynamicObject dataobj = dataEntity.getDataEntity();
			DynamicObjectCollection entrys = dataobj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				DynamicObject material = entry.getDynamicObject("material");
				if (Objects.nonNull(entry.get("requiretypefield"))) {
					DynamicObject reqType = entry.getDynamicObject("requiretypefield");
					// A type that is missing from the cache map is skipped rather than reported.
					if (typeMap.containsKey(reqType.getPkValue())) {
						DynamicObject realType = typeMap.get(reqType.getPkValue());
						boolean independentreq = realType.getBoolean("independentreq");
						if (!independentreq) {
							String msg = ResManager.loadKDString("物料‘%1$s’对应的需求类型‘%2$s’不允许计划独立需求，请检查后修改。",
									"MdsPlanDataReqTypeValidator_1", "mmc-mds-opplugin");
							// Each message ends with a newline so several failing rows read as
							// separate lines inside one error.
							String errormsg = String.format(msg, material == null ? "" : material.get("number"), reqType.get("number"))
									+ "\n";
							builder.append(errormsg);
						}
					}
				}
			}
			// Only one error is added per entity, and only when at least one row failed.
			if (builder.length() > 0) {
				addErrorMessage(dataEntity, builder.toString());
			}
		}
	}
}
