System.properties.remove('it.hg.serve').destroy()
def checkouts = new File(basedir, 'checkouts')
assert new File(checkouts, 'gitdep/git.txt').text == 'git'
assert new File(checkouts, 'svndep/svn.txt').text == 'svn'
assert new File(checkouts, 'hgdep/hg.txt').text == 'hg'
assert new File(basedir, 'build.log').text.contains('No SCM info for dependency it.deps:noscm:pom:1.0')
assert new File(basedir, 'filtered').list() as List == ['gitdep']
true
