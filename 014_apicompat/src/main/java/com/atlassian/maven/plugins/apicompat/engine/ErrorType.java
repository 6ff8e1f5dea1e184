/*
 * Kinds of incompatibility, grouped by the affected element: constructor, field, method or type.
 * The kinds cover removal, reduced scope and added or changed modifiers and types.
 */
package com.atlassian.maven.plugins.apicompat.engine;

/**
 * Different error types.
 */
enum ErrorType
{
    CONSTRUCTOR_REMOVED,
    CONSTRUCTOR_SCOPE_REDUCED,
    FIELD_FINAL_ADDED,
    FIELD_REMOVED,
    FIELD_SCOPE_REDUCED,
    FIELD_STATIC_CHANGED,
    FIELD_TYPE_CHANGED,
    METHOD_ABSTRACT_ADDED,
    METHOD_FINAL_ADDED,
    METHOD_REMOVED,
    METHOD_SCOPE_REDUCED,
    METHOD_STATIC_CHANGED,
    SUPER_CLASS_CHANGED,
    TYPE_ABSTRACT_ADDED,
    TYPE_FINAL_ADDED,
    TYPE_INTERFACE_CHANGED,
    TYPE_REMOVED,
    TYPE_SCOPE_REDUCED,
    TYPE_STATIC_CHANGED,
    TYPE_TYPE_CHANGED
}
