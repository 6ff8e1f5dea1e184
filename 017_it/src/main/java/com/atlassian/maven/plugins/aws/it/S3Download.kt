/*
 * Names a stack bucket by its logical id, which defaults to OutputBucket.
 */
package com.atlassian.maven.plugins.aws.it

data class S3Download(
        var bucketLogicalId: String = "OutputBucket"
)
