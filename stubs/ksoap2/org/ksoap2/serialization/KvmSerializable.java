/*
 * Stand-in for org.ksoap2.serialization.KvmSerializable of the ksoap2 library, which no registry
 * here serves: an object whose properties are read and written by index.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	@SuppressWarnings("rawtypes")
	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
