/*
 * Provisioning creates a uniquely named EC2 key pair, saves its private key as a .pem file in the
 * working directory, and creates a CloudFormation stack from the given template, passing the key
 * pair name as the KeyName parameter. It then polls until the stack finishes creating, gives the
 * resulting StackInfo to the StackInfoProvider, and logs ssh commands for each instance's public
 * IP. The same random name serves as both the key pair name and the stack name, and it also names
 * the key file. The key pair must exist before the stack is created because the template refers to
 * it by name.
 */
package com.atlassian.maven.plugins.aws.it

import com.amazonaws.services.cloudformation.AmazonCloudFormation
import com.amazonaws.services.cloudformation.AmazonCloudFormationClientBuilder
import com.amazonaws.services.cloudformation.model.Capability
import com.amazonaws.services.cloudformation.model.CreateStackRequest
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest
import com.amazonaws.services.cloudformation.model.ListStackResourcesRequest
import com.amazonaws.services.cloudformation.model.Parameter
import com.amazonaws.services.cloudformation.model.Tag
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder
import com.amazonaws.services.ec2.model.CreateKeyPairRequest
import com.amazonaws.services.ec2.model.KeyPair
import org.apache.commons.io.FileUtils
import org.apache.maven.plugin.logging.Log
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.UUID

/**
 * Provisions test resources in AWS cloud.
 *
 */
class Provisioner(
        private val awsRegion: String,
        private val workingDirectory: File,
        private val stackInfoProvider: StackInfoProvider,
        private val log: Log
) {

    fun provision(cloudFormationTemplate: File) {
        // A random UUID keeps names from colliding across runs, for example
        // aws-integration-test-plugin-<uuid> for both the key pair and the stack.
        val name = "aws-integration-test-plugin-${UUID.randomUUID()}"

        val keyPair = provisionKeyPair(name)
        // The key is written before stack creation starts, so it is already on disk if stack
        // creation throws.
        val privateKey = save(keyPair)

        val keyPairName = keyPair.keyName
        // This overload reads the file with the platform default charset.
        val template = FileUtils.readFileToString(cloudFormationTemplate)
        val stack = provisionStack(keyPairName, template, name)

        // This point is reached only after the stack reports CREATE_COMPLETE; any failed status
        // throws earlier, so nothing is written.
        stackInfoProvider.write(stack)
        logPopularCommands(privateKey, stack)
    }

    /**
     * The private key material is returned only in this create response, which is why save must
     * persist it.
     */
    private fun provisionKeyPair(name: String) =
            AmazonEC2ClientBuilder
                    .standard()
                    .withRegion(awsRegion)
                    .build()
                    .createKeyPair(CreateKeyPairRequest(name))
                    .keyPair

    private fun save(keyPair: KeyPair): File {
        // Any existing file with the same name is overwritten.
        val key = File(workingDirectory, "${keyPair.keyName}.pem")
        FileUtils.writeStringToFile(key, keyPair.keyMaterial)
        log.info("Private key location: ${key.absolutePath}")

        tryToFixKeyPermissions(key)
        return key
    }

    private fun provisionStack(keyPairName: String, template: String, stackName: String): StackInfo {
        val cloudFormation = AmazonCloudFormationClientBuilder.standard().withRegion(awsRegion).build()

        // createStack returns once the request is accepted and does not wait for the resources to
        // be built.
        cloudFormation.createStack(CreateStackRequest()
                .withTags(listOf(
                        Tag().withKey("Name").withValue("aws-integration-test-plugin"),
                        Tag().withKey("service_name").withValue("aws-integration-test-plugin"),
                        Tag().withKey("business_unit").withValue("Engineering-Server"),
                        Tag().withKey("resource_owner").withValue("jdoe")))
                .withStackName(stackName)
                .withTemplateBody(template)
                .withParameters(Parameter().apply {
                    // CloudFormation rejects parameters that the template does not declare, so the
                    // template must define KeyName.
                    parameterKey = "KeyName"
                    parameterValue = keyPairName
                })
                .withCapabilities(Capability.CAPABILITY_IAM))

        // Resources are listed only after creation completes, so their physical ids are filled in.
        waitForStackStartup(stackName, cloudFormation)

        return cloudFormation.listStackResources(
                ListStackResourcesRequest()
                        .withStackName(stackName))
                .let {
                    StackInfo(awsRegion, stackName, keyPairName, it)
                }
    }

    private fun waitForStackStartup(stackName: String, cloudFormation: AmazonCloudFormation) {
        while (true) {
            // The stack is looked up by its unique name, so the first entry in the result is this
            // stack.
            val result = cloudFormation.describeStacks(DescribeStacksRequest().withStackName(stackName))
            val status = result.stacks[0].stackStatus

            when (status) {
                "CREATE_COMPLETE" -> {
                    log.info("Stack $stackName successfully created")
                    return
                }
                "CREATE_IN_PROGRESS" -> {
                    log.info("Waiting for stack $stackName startup, current status: $status")
                    // Polls every 5 seconds for as long as the status stays CREATE_IN_PROGRESS.
                    Thread.sleep(5000)
                }
                else -> {
                    // Any other status, such as ROLLBACK_IN_PROGRESS, ends the wait here, with the
                    // whole describe result in the message.
                    throw RuntimeException("Stack $stackName creation failed: $result")
                }
            }
        }
    }

    /**
     * Success is not guaranteed and it will fail on non unix systems (e.g. windows).
     */
    private fun tryToFixKeyPermissions(key: File) {
        // Owner read only, which is mode 0400; ssh refuses private keys that other users can read.
        val desiredPermissions = setOf(PosixFilePermission.OWNER_READ)
        try {
            // On file systems without POSIX attributes this throws; the exception is logged and
            // the key file stays in place.
            Files.setPosixFilePermissions(key.toPath(), desiredPermissions)
        } catch (e: Exception) {
            log.warn("Failed to change $key permissions to $desiredPermissions", e)
        }
    }

    private fun logPopularCommands(key: File, stackInfo: StackInfo) {
        log.info("Potentially working and potentially useful commands:")
        // Each instance gets both login names because the default user depends on the machine
        // image.
        stackInfo.listInstances().map { it.publicIpAddress }.forEach { ip ->
            log.info("$ ssh -i $key ec2-user@$ip")
            log.info("$ ssh -i $key ubuntu@$ip")
        }
    }

}
