// Stand-in of the platform's delete service: removes the matching records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, "id", filters);
		for (DynamicObject obj : objs) {
			ORM.remove(entityName, obj.getPkValue());
		}
		return objs.length;
	}
}
