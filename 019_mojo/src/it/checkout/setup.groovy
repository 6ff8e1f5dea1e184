// a bare git repository holding file.txt: "released" at tag dep-1.0, "head" after it
def sh(File dir, String... cmd) {
    def p = new ProcessBuilder(cmd as List).directory(dir).redirectErrorStream(true).start()
    def out = p.inputStream.text
    assert p.waitFor() == 0 : "${cmd.join(' ')}: $out"
}
def remote = new File(basedir, 'remote.git')
def work = new File(basedir, 'work')
work.mkdirs()
sh(basedir, 'git', 'init', '--bare', '-q', remote.path)
sh(work, 'git', 'init', '-q')
def git = ['git', '-c', 'user.name=it', '-c', 'user.email=it@example.com']
new File(work, 'file.txt').text = 'released'
sh(work, 'git', 'add', 'file.txt')
sh(work, *(git + ['commit', '-q', '-m', 'release']))
sh(work, 'git', 'tag', 'dep-1.0')
new File(work, 'file.txt').text = 'head'
sh(work, *(git + ['commit', '-q', '-am', 'next']))
sh(work, 'git', 'push', '-q', '--tags', remote.path, 'HEAD:refs/heads/master')
sh(remote, 'git', 'symbolic-ref', 'HEAD', 'refs/heads/master')
def pom = new File(basedir, 'dep/pom.xml')
pom.text = pom.text.replace('@remote@', remote.path)
true
