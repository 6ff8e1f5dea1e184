def dir = new File(localRepositoryPath, 'it/installfiles/sample/1.0-SNAPSHOT')
['sample-1.0-SNAPSHOT.jar', 'sample-1.0-SNAPSHOT.pom', 'sample-1.0-SNAPSHOT-sources.jar'].each {
    assert new File(dir, it).isFile() : "$it not installed"
}
assert new File(basedir, 'repo/it/installfiles/sample/1.0-SNAPSHOT/maven-metadata.xml').isFile()
