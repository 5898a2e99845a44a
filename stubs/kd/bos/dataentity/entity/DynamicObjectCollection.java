// Stand-in of the platform's entry rows: a list of records of one row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final DynamicObjectType rowType;

	public DynamicObjectCollection(DynamicObjectType rowType) {
		this.rowType = rowType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		return row;
	}

	DynamicObjectCollection copy() {
		DynamicObjectCollection copy = new DynamicObjectCollection(rowType);
		forEach(row -> copy.add(row.copy()));
		return copy;
	}
}
