import groovy.xml.XmlSlurper
def hg = { String... args ->
    def p = new ProcessBuilder(['hg'] + (args as List)).directory(basedir).redirectErrorStream(true).start()
    def out = p.inputStream.text
    assert p.waitFor() == 0 : out
    out
}
assert new File(basedir, 'sandboxes/KEY1/it/sandbox/sample/1.0/sample-1.0.jar').isFile()
assert new File(basedir, 'releases/it/sandbox/sample/1.0/sample-1.0.jar').isFile()
def tags = hg('tags', '-R', 'remote')
assert tags =~ /(?m)^sandbox-KEY1 / && tags =~ /(?m)^sample-1.0 /

def log = new File(basedir, 'build.log').text
assert log.contains("Sandbox 'KEY1' has already been promoted. To override specify -Dsandbox.validatePromotion=false.")

def pom = new XmlSlurper().parse(new File(basedir, 'rollback/pom.xml'))
assert pom.version == '1.0-SNAPSHOT'
assert !new File(basedir, 'rollback/release.properties').exists()
assert log.contains('Executing goals \'deploy\'') && log.contains('unknown://nowhere/KEY2')
true
