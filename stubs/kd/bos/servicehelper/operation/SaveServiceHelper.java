// Stand-in of the platform's save service: stores the records in the in-memory store behind ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			ORM.store(obj);
		}
		return dataEntities;
	}
}
