/*
 * Empty public class with no fields, methods or declared constructor.
 */
package it.assc.impl;

public class WidgetModuleType {
}
