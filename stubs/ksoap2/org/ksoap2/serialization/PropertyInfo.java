/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo of the ksoap2 library, which no registry here
 * serves. The app only names the type as a parameter.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
}
