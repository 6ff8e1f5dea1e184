// a git, an svn and an hg repository (hg served on loopback), and the poms naming them in repo/
def sh(File dir, String... cmd) {
    def p = new ProcessBuilder(cmd as List).directory(dir).redirectErrorStream(true).start()
    def out = p.inputStream.text
    assert p.waitFor() == 0 : "${cmd.join(' ')}: $out"
}
def repos = new File(basedir, 'repos')
def work = new File(basedir, 'work')
['git', 'svn/svndep/trunk', 'hg'].each { new File(work, it).mkdirs() }

def git = new File(work, 'git')
new File(git, 'git.txt').text = 'git'
sh(git, 'git', 'init', '-q')
sh(git, 'git', 'add', '.')
sh(git, 'git', '-c', 'user.name=it', '-c', 'user.email=it@example.com', 'commit', '-q', '-m', 'one')
sh(basedir, 'git', 'clone', '-q', '--bare', git.path, "$repos/gitdep.git")

new File(work, 'svn/svndep/trunk/svn.txt').text = 'svn'
sh(basedir, 'svnadmin', 'create', "$repos/svnrepo")
sh(basedir, 'svn', 'import', '-q', '-m', 'one', "$work/svn", "file://$repos/svnrepo")

def hg = new File(repos, 'hgdep')
hg.mkdirs()
new File(hg, 'hg.txt').text = 'hg'
sh(hg, 'hg', 'init')
sh(hg, 'hg', 'add', 'hg.txt')
sh(hg, 'hg', 'commit', '-u', 'it', '-m', 'one')
new File(basedir, 'hgweb.config').text = "[paths]\nhg/hgdep = $hg\n"
def port = new ServerSocket(0, 1, InetAddress.loopbackAddress).withCloseable { it.localPort }
System.properties['it.hg.serve'] = new ProcessBuilder('hg', 'serve', '-a', '127.0.0.1', '-p', "$port", '--web-conf', "$basedir/hgweb.config")
        .redirectErrorStream(true).redirectOutput(new File(basedir, 'hg.log')).start()
for (int i = 0; i < 100; i++) {
    try { new Socket(InetAddress.loopbackAddress, port).close(); break } catch (IOException e) { sleep 100 }
}

// the poms name this run's hg port: drop copies an earlier run left in the local repository
new File(localRepositoryPath, 'it/deps').deleteDir()
def connections = [gitdep: "scm:git:file://$repos/gitdep.git",
                   svndep: "scm:svn:file://$repos/svnrepo/svndep/tags/svndep-1.0",
                   hgdep : "scm:hg:http://127.0.0.1:$port/hg/hgdep",
                   noscm : null]
connections.each { name, connection ->
    def dir = new File(basedir, "repo/it/deps/$name/1.0")
    dir.mkdirs()
    def scm = connection ? "<scm><developerConnection>$connection</developerConnection></scm>" : ''
    new File(dir, "$name-1.0.pom").text = """<project><modelVersion>4.0.0</modelVersion><groupId>it.deps</groupId>
<artifactId>$name</artifactId><version>1.0</version><packaging>pom</packaging>$scm</project>"""
}
true
