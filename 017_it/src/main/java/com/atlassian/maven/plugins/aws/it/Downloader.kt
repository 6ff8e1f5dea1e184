/*
 * Copies every object of the requested stack buckets into the working directory, under s3/<bucket
 * logical id>/<key>. Each requested logical id is turned into a bucket through StackInfo.
 * listAllKeys then gathers the keys, and each object is streamed to its file, replacing any file
 * already there. listAllKeys is also used by Cleaner.
 */
package com.atlassian.maven.plugins.aws.it

import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.amazonaws.services.cloudformation.model.StackResourceSummary
import org.apache.maven.plugin.logging.Log
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class Downloader(private val workingDirectory: File, private val log: Log) {
    fun download(s3Downloads: List<S3Download>, stackInfo: StackInfo) {
        val s3 = AmazonS3ClientBuilder
            .standard()
            .withRegion(stackInfo.awsRegion)
            .build()

        for (s3Download in s3Downloads) {
            // Buckets are chosen by the logical id from the template; the physical bucket name is
            // read from the resulting summary.
            val bucket = stackInfo.findBucket(s3Download.bucketLogicalId)
            download(bucket, s3)
        }
    }

    private fun download(bucket: StackResourceSummary, s3: AmazonS3) {
        val bucketName = bucket.physicalResourceId

        val keys = s3.listAllKeys(bucketName)

        // The base is made absolute and normalized so that startsWith below compares it against a
        // target in the same form.
        val baseDirectory = workingDirectory.toPath()
            .resolve("s3")
            .resolve(bucket.logicalResourceId)
            .toAbsolutePath()
            .normalize()

        for (key in keys) {
            val target = baseDirectory.resolve(key).normalize()
            // A key such as "../x" normalizes to a path outside the base and is rejected; a key
            // like "a/.." resolves to the base itself and is rejected too, since a file cannot
            // replace the directory.
            if (!target.startsWith(baseDirectory) || target == baseDirectory) {
                throw RuntimeException("Key $key from $bucketName resolves outside of $baseDirectory")
            }
            // The parent is never null here, because the check above keeps the target strictly
            // below the base.
            ensureParentDirectory(target)
            log.info("Downloading $key as $target")
            // use closes the S3 object stream even if the copy fails.
            s3.getObject(bucketName, key).objectContent
                .use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    private fun ensureParentDirectory(path: Path) {
        val parent = path.parent.toFile()
        if (!parent.isDirectory) {
            if (!parent.mkdirs()) {
                throw RuntimeException("Failed to ensure that the parent of $path is a directory")
            }
        }
    }
}

/**
 * Every key of the bucket. A listing returns at most one page of keys, so the following pages are
 * read until the listing is no longer truncated.
 */
internal fun AmazonS3.listAllKeys(bucketName: String): List<String> {
    // A single listing holds at most one page of keys.
    var listing = listObjects(bucketName)
    val keys = listing.objectSummaries.map { it.key }.toMutableList()
    while (listing.isTruncated) {
        listing = listNextBatchOfObjects(listing)
        keys += listing.objectSummaries.map { it.key }
    }
    return keys
}
