// Stand-in of the platform's record: values in a map, dotted paths through referenced records.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	public void set(String name, Object value) {
		// Setting a name the record's type lacks adds that property to the type in this stub,
		// where the platform throws for a property its entity does not define.
		type.addProperty(name);
		values.put(name, value);
	}

	/** Follows a dotted path through referenced records; null where a link is empty. */
	public Object get(String path) {
		Object value = this;
		for (String name : path.split("\\.")) {
			if (!(value instanceof DynamicObject)) {
				return null;
			}
			value = ((DynamicObject) value).values.get(name);
		}
		return value;
	}

	public DynamicObject getDynamicObject(String path) {
		return (DynamicObject) get(path);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object rows = values.get(name);
		if (rows == null) {
			rows = new DynamicObjectCollection(new DynamicObjectType(name));
			set(name, rows);
		}
		return (DynamicObjectCollection) rows;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public long getLong(String path) {
		Object value = get(path);
		return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getInt(String path) {
		return (int) getLong(path);
	}

	public boolean getBoolean(String path) {
		Object value = get(path);
		return value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
	}

	public BigDecimal getBigDecimal(String path) {
		Object value = get(path);
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public Date getDate(String path) {
		return (Date) get(path);
	}

	/** A copy as the store keeps it: entry rows copied, referenced records kept as references. */
	public DynamicObject copy() {
		DynamicObject copy = new DynamicObject(type);
		values.forEach((name, value) -> copy.values.put(name,
				value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy() : value));
		return copy;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
