// Stand-in of the platform's ORM: new records, ids, and the one in-memory store behind the service helpers.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORM {
	private static final AtomicLong IDS = new AtomicLong(100000L);
	private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(new DynamicObjectType(entityName));
	}

	public long genLongId(String entityName) {
		return IDS.incrementAndGet();
	}

	public String genStringId(String entityName) {
		return Long.toString(IDS.incrementAndGet(), 36);
	}

	/** Gives the record and its new entry rows ids, and stores a copy. */
	public static synchronized void store(DynamicObject obj) {
		String entity = obj.getDynamicObjectType().getName();
		giveIds(obj, entity);
		records(entity).put(((Number) obj.getPkValue()).longValue(), obj.copy());
	}

	private static void giveIds(DynamicObject obj, String entity) {
		if (obj.getLong("id") == 0) {
			obj.set("id", create().genLongId(entity));
		}
		for (DynamicProperty property : obj.getDynamicObjectType().getProperties()) {
			Object value = obj.get(property.getName());
			if (value instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value).forEach(row -> giveIds(row, entity));
			}
		}
	}

	public static synchronized List<DynamicObject> loadAll(String entity) {
		List<DynamicObject> copies = new ArrayList<>();
		records(entity).values().forEach(obj -> copies.add(obj.copy()));
		return copies;
	}

	public static synchronized void remove(String entity, Object pk) {
		records(entity).remove(((Number) pk).longValue());
	}

	private static Map<Long, DynamicObject> records(String entity) {
		return STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
	}
}
