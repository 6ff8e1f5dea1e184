/*
 * Lists local files and a bucket logical id, which defaults to InputBucket.
 */
package com.atlassian.maven.plugins.aws.it

import java.io.File

data class S3Upload(
        var files: List<File> = emptyList(),
        var bucketLogicalId: String = "InputBucket"
)
