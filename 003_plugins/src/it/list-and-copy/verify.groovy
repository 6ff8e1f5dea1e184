import java.nio.file.Files

def repo = localRepositoryPath
def lang = new File(repo, 'commons-lang/commons-lang/2.6/commons-lang-2.6.jar')
def lib = new File(repo, 'it/fileonly/lib/1.0/lib-1.0.jar')

assert new File(basedir, 'target/sample-1.0.list').readLines() == [lang.absolutePath, lib.absolutePath]
assert new File(basedir, 'target/classes/sample-1.0.artifacts.txt').readLines() ==
        ['commons-lang:commons-lang:2.6:jar:', 'it.fileonly:lib:1.0:jar:']

def log = new File(basedir, 'build.log').text
assert log.contains('Downloaded from folder: file://') && log =~ /Downloaded from folder: .*lib-1.0.jar/
assert !log.contains('Could not create hard link')

def inode = { File f -> Files.getAttribute(f.toPath(), 'unix:ino') }
def copies = new File(basedir, 'target/copies')
assert copies.list().sort() == ['commons-lang-2.6.jar', 'commons-lang.commons-lang-2.6.jar', 'it.fileonly.lib-1.0.jar', 'lib-1.0.jar']
['commons-lang-2.6.jar', 'commons-lang.commons-lang-2.6.jar'].each { assert inode(new File(copies, it)) == inode(lang) }
['lib-1.0.jar', 'it.fileonly.lib-1.0.jar'].each { assert inode(new File(copies, it)) == inode(lib) }
true
