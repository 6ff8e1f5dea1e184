/*
 * StackInfo pairs one ListStackResources result with the region, stack name and key pair name used
 * to create the stack. Queries filter the resource summaries by CloudFormation resource type.
 * Instances are looked up live in EC2 using their physical ids, while buckets come straight from
 * the summaries.
 */
package com.atlassian.maven.plugins.aws.it

import com.amazonaws.services.cloudformation.model.ListStackResourcesResult
import com.amazonaws.services.cloudformation.model.StackResourceSummary
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder
import com.amazonaws.services.ec2.model.DescribeInstancesRequest
import com.amazonaws.services.ec2.model.Instance

/**
 * Information about provisioned stack.
 *
 */
data class StackInfo(
        val awsRegion: String,
        val stackName: String,
        val keyPairName: String,
        val resources: ListStackResourcesResult
) {

    fun listInstances(): List<Instance> {
        // For an EC2 instance resource, the physical id is the instance id.
        val instanceIds = filterResources("AWS::EC2::Instance").map {
            it.physicalResourceId
        }
        // an empty id list would make EC2 describe every instance in the region
        if (instanceIds.isEmpty()) {
            return emptyList()
        }

        // The client is built only for the query and shut down after it.
        val ec2 = AmazonEC2ClientBuilder.standard()
                .withRegion(awsRegion)
                .build()

        // EC2 groups instances into reservations, so these are flattened into one list. The client
        // is shut down even when describeInstances throws.
        return try {
            ec2.describeInstances(
                    DescribeInstancesRequest().withInstanceIds(instanceIds))
                    .let { describeResults ->
                        describeResults.reservations.flatMap {
                            it.instances
                        }
                    }
        } finally {
            ec2.shutdown()
        }
    }

    /**
     * The resource type must match exactly, for example AWS::EC2::Instance.
     */
    private fun filterResources(resourceType: String): List<StackResourceSummary> =
            resources.stackResourceSummaries.filter { it.resourceType == resourceType }

    fun listBuckets() =
            filterResources("AWS::S3::Bucket")

    fun findBucket(logicalId: String) =
            listBuckets().find { it.logicalResourceId == logicalId }
                    ?: throw RuntimeException("$this did not provision an S3 bucket with '$logicalId' logical id")

}
