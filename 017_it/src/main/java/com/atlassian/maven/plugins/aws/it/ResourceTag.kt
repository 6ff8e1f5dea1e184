/*
 * Holds an immutable string key and value, compared by value.
 */
package com.atlassian.maven.plugins.aws.it

data class ResourceTag(
        val key: String,
        val value: String
)
