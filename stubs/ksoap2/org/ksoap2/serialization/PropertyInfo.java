/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo of the ksoap2 library, which no registry here
 * serves. The app only names the type as a parameter, so it carries the property's name and type.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public Object type;
}
