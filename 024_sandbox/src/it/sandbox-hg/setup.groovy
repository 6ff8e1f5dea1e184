// the project as an hg working copy whose changes go to the repository remote/, a copy of it in
// rollback/ with its own repository, and the sandbox URLs
def sh(File dir, String... cmd) {
    def p = new ProcessBuilder(cmd as List).directory(dir).redirectErrorStream(true).start()
    def out = p.inputStream.text
    assert p.waitFor() == 0 : "${cmd.join(' ')}: $out"
}
def copy = new File(basedir, 'rollback')
copy.mkdirs()
sh(basedir, 'cp', '-r', 'pom.xml', 'src', copy.path)
[basedir, copy].each { dir ->
    def remote = new File(dir, 'remote')
    def pom = new File(dir, 'pom.xml')
    pom.text = pom.text.replace('@remote@', 'file://' + remote.path)
    new File(dir, '.hgignore').text = 'syntax: glob\nbuild.log\ntarget\nremote\nrollback\nsandboxes\nreleases\npromoter\n*.properties\n*.releaseBackup\n'
    sh(dir, 'hg', 'init')
    sh(dir, 'hg', 'add')
    sh(dir, 'hg', 'commit', '-u', 'it', '-m', 'sample')
    sh(dir, 'hg', 'clone', '-q', '-U', '.', remote.path)
}
def url = { "file://${new File(basedir, it).path}/" }
def properties = "sandbox.repositoryBaseUrl=${url('releases')}\nsandbox.promoterUrl=${url('promoter')}\n"
new File(basedir, 'sandbox.properties').text = properties + "sandbox.repositoryUrl=${url('sandboxes')}\n"
new File(copy, 'broken.properties').text = properties + "sandbox.repositoryUrl=unknown://nowhere/\n"
true
