import java.util.zip.ZipFile
def log = new File(basedir, 'build.log').text
def start = log.indexOf('The license details could not be found for the folowing libraries:')
def failure = log.substring(start, log.indexOf(' -> [Help', start))
assert failure.contains('it.lic:nothing:jar:1.0')
['pomlicense', 'jarlicense', 'artifactlicense', 'bundle'].each { assert !failure.contains("it.lic:$it:") }

assert log.contains('URL: ' + new File(basedir, 'LICENSE-pom.txt').toURI())
assert log =~ /License found in the JAR: jar:file:.*jarlicense-1.0.jar!\/META-INF\/LICENSE.txt/
assert log =~ /License found in the JAR: file:.*artifactlicense-1.0.license/

def licenses = new File(basedir, 'target/licenses')
assert new File(licenses, 'pomlicense-1.0-LICENSE').text == 'The pom license'
assert new File(licenses, 'jarlicense-1.0-LICENSE').text == 'The jar license'
assert new File(licenses, 'artifactlicense-1.0-LICENSE').text == 'The artifact license'
assert new File(licenses, 'nothing-1.0-LICENSE').text == 'stale'

def deployed = new File(basedir, 'license-repo/it/lic')
assert new File(deployed, 'pomlicense/1.0/pomlicense-1.0.license').text == 'The pom license'
assert new File(deployed, 'jarlicense/1.0/jarlicense-1.0.license').text == 'The jar license'
assert new File(deployed, 'twolicenses/1.0/twolicenses-1.0.license').text == 'The pom license'
assert new File(deployed, 'twolicenses/1.0/twolicenses-1.0-1.license').text == 'The second license'
assert !new File(deployed, 'nothing').exists()

def bundle = new File(localRepositoryPath, 'it/licenses/sample/1.0/sample-1.0-licenses.zip')
assert new ZipFile(bundle).withCloseable { zip -> zip.entries()*.name.sort() } == ['LICENSE-a.txt', 'LICENSE-b.txt']
true
