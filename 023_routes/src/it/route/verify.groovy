import java.util.zip.ZipFile
def deployed = new File(basedir, 'repo/it/route/sample/1.0/sample-1.0-sources.jar')
assert deployed.isFile()
assert new ZipFile(deployed).withCloseable { zip -> zip.entries()*.name } == ['sources.txt']
assert new File(basedir, 'repo/it/route/sample/1.0').list().findAll { it.endsWith('.jar') } == ['sample-1.0-sources.jar']
