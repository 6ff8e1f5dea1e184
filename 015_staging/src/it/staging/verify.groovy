def url = new File(basedir, 'server.properties').text.trim() - 'artifactoryUrl='
def status = { path ->
    def connection = new URL("$url/$path").openConnection()
    try { connection.responseCode } finally { connection.disconnect() }
}
try {
    ['jar', 'pom'].each {
        assert status("release/it/staging/sample/1.0/sample-1.0.$it") == 200
        assert status("stage/it/staging/sample/1.1/sample-1.1.$it") == 200
        assert status("release/it/staging/sample/1.1/sample-1.1.$it") == 404
    }
    def log = new File(basedir, 'build.log').text
    assert log.contains('Successfully promoted artifact stage/it/staging/sample/1.0/sample-1.0.jar to release/it/staging/sample/1.0/sample-1.0.jar')
    assert log.contains('Failed to move artifact: Already exists in Artifactory')
    assert log.count('This artifact will be deployed to staging repo: stage') == 3
} finally {
    System.properties.remove('it.staging.server').destroy()
}
true
