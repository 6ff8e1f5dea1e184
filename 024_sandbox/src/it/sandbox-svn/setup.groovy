// the project as an svn working copy of svnrepo/sample/trunk, and the sandbox URLs
def sh(File dir, String... cmd) {
    def p = new ProcessBuilder(cmd as List).directory(dir).redirectErrorStream(true).start()
    def out = p.inputStream.text
    assert p.waitFor() == 0 : "${cmd.join(' ')}: $out"
}
def repository = "file://${new File(basedir, 'svnrepo').path}"
def pom = new File(basedir, 'pom.xml')
pom.text = pom.text.replace('@remote@', "$repository/sample/trunk")
sh(basedir, 'svnadmin', 'create', 'svnrepo')
sh(basedir, 'svn', 'mkdir', '-q', '--parents', '-m', 'layout', "$repository/sample/trunk", "$repository/sample/tags")
sh(basedir, 'svn', 'checkout', '-q', '--force', "$repository/sample/trunk", '.')
sh(basedir, 'svn', 'propset', '-q', 'svn:ignore', 'build.log\ntarget\nsvnrepo\nsandboxes\nreleases\npromoter\n*.properties\n*.releaseBackup\n', '.')
sh(basedir, 'svn', 'add', '-q', '--force', '.')
sh(basedir, 'svn', 'commit', '-q', '-m', 'sample')
def url = { "file://${new File(basedir, it).path}/" }
new File(basedir, 'sandbox.properties').text = """sandbox.repositoryBaseUrl=${url('releases')}
sandbox.promoterUrl=${url('promoter')}
sandbox.repositoryUrl=${url('sandboxes')}
"""
true
