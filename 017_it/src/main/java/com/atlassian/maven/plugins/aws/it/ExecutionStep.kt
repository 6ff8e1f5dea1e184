/*
 * Mutable, nullable step settings. becomeProper turns them into a ProperExecutionStep, and its !!
 * operators throw if the commands, tag key or tag value are unset.
 */
package com.atlassian.maven.plugins.aws.it

import java.time.Duration

data class ExecutionStep(
    var commands: List<String>? = null,
    var targetTagKey: String? = null,
    var targetTagValue: String? = null,
    // 60 min
    var timeoutInSeconds: Long = 3600
) {
    fun becomeProper(): ProperExecutionStep {
        return ProperExecutionStep(commands!!, ResourceTag(targetTagKey!!, targetTagValue!!), Duration.ofSeconds(timeoutInSeconds))
    }
}
