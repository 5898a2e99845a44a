// Stand-in of the platform's query filter: "=" on the value at a dotted path; a referenced record compares by its id.
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
	private final String property;
	private final Object value;

	public QFilter(String property, String cp, Object value) {
		if (!"=".equals(cp)) {
			throw new UnsupportedOperationException(cp);
		}
		this.property = property;
		this.value = value;
	}

	public boolean test(DynamicObject obj) {
		return Objects.equals(key(obj.get(property)), key(value));
	}

	private static Object key(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value instanceof Number ? (Object) ((Number) value).longValue() : value;
	}
}
