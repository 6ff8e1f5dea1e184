/*
 * Runs each step as a shell script through the Systems Manager document AWS-RunShellScript, on the
 * instances whose tags match the step's target. Steps run one at a time. Each command is sent,
 * then polled every five seconds until it reaches a terminal status. Only Success lets the next
 * step start; any other outcome throws, so later steps never run. Command output is sent to a
 * fixed bucket under the executor-output prefix.
 */
package com.atlassian.maven.plugins.aws.it

import com.amazonaws.services.ec2.model.Instance
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagement
import com.amazonaws.services.simplesystemsmanagement.model.Command
import com.amazonaws.services.simplesystemsmanagement.model.CommandStatus
import com.amazonaws.services.simplesystemsmanagement.model.ListCommandsRequest
import com.amazonaws.services.simplesystemsmanagement.model.SendCommandRequest
import org.apache.maven.plugin.logging.Log

class Executor(
    private val systemsManagement: AWSSimpleSystemsManagement,
    private val log: Log
) {
    fun execute(steps: List<ProperExecutionStep>, instances: List<Instance>) {
        for (step in steps) {
            execute(step, instances)
        }
    }

    private fun execute(step: ProperExecutionStep, instances: List<Instance>) {
        val request = SendCommandRequest()
            .withDocumentName("AWS-RunShellScript")
            .withParameters(mapOf("commands" to step.commands))
            .withInstanceIds(matchInstanceIds(step.target, instances))
            .withTimeoutSeconds(step.timeout.seconds.toInt())
            // Command output is written to this S3 bucket
            .withOutputS3BucketName("aws-integration-test-plugin")
            .withOutputS3KeyPrefix("executor-output")

        try {
            log.info("Executing $request")
            val command = systemsManagement.sendCommand(request).command

            log.info("Awaiting termination of $command")
            awaitTermination(command.commandId)
        } catch (e: Exception) {
            throw RuntimeException("Failed to execute $request, " +
                    "see https://docs.aws.amazon.com/AWSEC2/latest/UserGuide/systems-manager-prereqs.html and " +
                    "https://docs.aws.amazon.com/AWSEC2/latest/UserGuide/troubleshooting-remote-commands.html", e)
        }
    }

    private fun awaitTermination(commandId: String) {
        val terminalStates = setOf(
            CommandStatus.Cancelled,
            CommandStatus.Failed,
            CommandStatus.Success,
            CommandStatus.TimedOut
        )

        // There is no overall deadline in this loop; it ends only when the command reaches a
        // terminal status or a call throws.
        while (true) {
            val status = pollStatus(commandId)
            if (status in terminalStates) {
                if (status == CommandStatus.Success) {
                    log.info("$commandId successfully terminated")
                    return
                } else {
                    throw RuntimeException("$commandId unsuccessfully terminated")
                }
            }
            Thread.sleep(5000)
        }
    }

    private fun pollStatus(commandId: String): CommandStatus {
        val command: Command = systemsManagement
            .listCommands(ListCommandsRequest().withCommandId(commandId))
            .commands
            .first()
        val status = CommandStatus.fromValue(command.status)
        log.info("Polled $commandId: $status, ${command.completedCount}/${command.targetCount} terminated")
        return status
    }

    private fun matchInstanceIds(target: ResourceTag, instances: List<Instance>): List<String> {
        return instances
            .filter { instance ->
                instance.tags.any { it.key == target.key && it.value == target.value }
            }
            .map { it.instanceId }
    }
}
