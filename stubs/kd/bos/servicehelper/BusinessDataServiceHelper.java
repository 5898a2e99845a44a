// Stand-in of the platform's data service: loads copies of records from the in-memory store behind ORM.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return ORM.create().newDynamicObject(entityName);
	}

	/** Every matching record; the selected fields are not narrowed, whole records are loaded. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return ORM.loadAll(entityName).stream()
				.filter(obj -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(obj)))
				.toArray(DynamicObject[]::new);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] objs = load(entityName, selectProperties, filters);
		return objs.length == 0 ? null : objs[0];
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return loadSingle(entityName, "id", new QFilter[] { new QFilter("id", "=", pk) });
	}

	/**
	 * In this stub each call reads the in-memory store again, with no cache behind it as in the
	 * platform.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		Arrays.stream(pks).map(pk -> loadSingle(pk, entityName)).filter(Objects::nonNull)
				.forEach(obj -> result.put(obj.getPkValue(), obj));
		return result;
	}
}
