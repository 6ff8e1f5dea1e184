/*
 * Tears down what an integration-test stack left behind: it empties every bucket the stack lists,
 * deletes the stack's EC2 key pair, then asks CloudFormation to delete the stack. Each step builds
 * its own client for the stack's region.
 */
package com.atlassian.maven.plugins.aws.it

import com.amazonaws.services.cloudformation.AmazonCloudFormationClientBuilder
import com.amazonaws.services.cloudformation.model.DeleteStackRequest
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder
import com.amazonaws.services.ec2.model.DeleteKeyPairRequest
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import org.apache.maven.plugin.logging.Log

class Cleaner(private val log: Log) {
    /**
     * Buckets are emptied before the stack is deleted, because CloudFormation does not delete an
     * S3 bucket that still holds objects.
     */
    fun clean(stackInfo: StackInfo) {
        cleanBuckets(stackInfo)
        cleanKeys(stackInfo)
        cleanStack(stackInfo)
    }

    private fun cleanBuckets(stackInfo: StackInfo) {
        val s3 = AmazonS3ClientBuilder
            .standard()
            .withRegion(stackInfo.awsRegion)
            .build()

        for (bucket in stackInfo.listBuckets()) {
            cleanBucket(bucket.physicalResourceId, s3)
        }
    }

    private fun cleanBucket(
        bucketName: String,
        s3: AmazonS3
    ) {
        // listAllKeys follows the listing across all pages, so buckets with more keys than one
        // page still end up empty.
        val keys = s3.listAllKeys(bucketName)

        for (key in keys) {
            log.info("Deleting $key from $bucketName")
            s3.deleteObject(bucketName, key)
        }
    }

    private fun cleanKeys(stackInfo: StackInfo) {
        log.info("Deleting key pair ${stackInfo.keyPairName}")
        val ec2 = AmazonEC2ClientBuilder.standard()
            .withRegion(stackInfo.awsRegion)
            .build()
        ec2.deleteKeyPair(DeleteKeyPairRequest().withKeyName(stackInfo.keyPairName))
    }

    private fun cleanStack(stackInfo: StackInfo) {
        log.info("Deleting stack ${stackInfo.stackName}")
        val cloudFormation = AmazonCloudFormationClientBuilder.standard()
            .withRegion(stackInfo.awsRegion)
            .build()
        // Only the deletion request is sent; nothing here waits for the stack to be gone.
        cloudFormation.deleteStack(DeleteStackRequest().withStackName(stackInfo.stackName))
    }
}
