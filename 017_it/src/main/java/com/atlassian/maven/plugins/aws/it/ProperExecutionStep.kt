/*
 * The checked, non-null form of an ExecutionStep that Executor runs.
 */
package com.atlassian.maven.plugins.aws.it

import java.time.Duration

data class ProperExecutionStep(
    val commands: List<String>,
    val target: ResourceTag,
    val timeout: Duration
)
