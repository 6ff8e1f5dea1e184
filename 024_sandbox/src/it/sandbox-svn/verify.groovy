assert new File(basedir, 'sandboxes/SVN1/it/sandbox/sample/1.0/sample-1.0.jar').isFile()
assert new File(basedir, 'releases/it/sandbox/sample/1.0/sample-1.0.jar').isFile()
def p = new ProcessBuilder('svn', 'ls', "file://${new File(basedir, 'svnrepo').path}/sample/tags").redirectErrorStream(true).start()
def tags = p.inputStream.text.readLines()
assert p.waitFor() == 0
assert tags.contains('sandbox-SVN1/') && tags.contains('sample-1.0/')
true
