// Stand-in of the platform's record type: a name and the properties set on its records.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
	private final String name;
	private final Map<String, DynamicProperty> properties = new ConcurrentHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The forms' metadata is not rebuilt: the display name is the key itself. */
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	public Collection<DynamicProperty> getProperties() {
		return properties.values();
	}

	public void addProperty(String name) {
		properties.computeIfAbsent(name, DynamicProperty::new);
	}
}
