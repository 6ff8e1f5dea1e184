/*
 * Uploads local files and directories to the buckets of a stack. Each S3Upload's logical bucket id
 * is resolved through StackInfo to a physical bucket name. Every listed file is then put under its
 * own name as the key, and directories are walked recursively.
 */
package com.atlassian.maven.plugins.aws.it

import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import java.io.File
import java.nio.file.Files
import org.apache.maven.plugin.logging.Log

class Uploader(private val log: Log) {

    fun upload(s3Uploads: List<S3Upload>, stackInfo: StackInfo) {
        s3Uploads.forEach { upload(it, stackInfo) }
    }

    private fun upload(s3Upload: S3Upload, stackInfo: StackInfo) {
        val bucket = stackInfo.findBucket(s3Upload.bucketLogicalId)
        // A new client is built for each S3Upload, bound to the stack's region.
        val s3 = AmazonS3ClientBuilder.standard().withRegion(stackInfo.awsRegion).build()

        // Keys start from the top-level name only, so a directory dist holding a.js uploads as key
        // dist/a.js.
        s3Upload.files.forEach { upload(it, s3, bucket.physicalResourceId, it.name) }
    }

    private fun upload(file: File, s3: AmazonS3, bucketName: String, key: String) {
        if (file.isDirectory) {
            // Directories are uploaded recursively, each entry keyed under the directory's key
            Files.newDirectoryStream(file.toPath()).use { dir ->
                dir.forEach { upload(it.toFile(), s3, bucketName, key + "/" + it.fileName) }
            }
        } else {
            log.info("Uploading $file to $bucketName under $key")
            s3.putObject(bucketName, key, file)
        }
    }
}
