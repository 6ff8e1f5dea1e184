// the dependencies in repo/: a pom license URL, two of them, a LICENSE in the jar, a license artifact, a license bundle, nothing
import java.util.zip.*
def jar(File file, Map<String, String> entries) {
    file.parentFile.mkdirs()
    new ZipOutputStream(new FileOutputStream(file)).withCloseable { zip ->
        entries.each { name, text -> zip.putNextEntry(new ZipEntry(name)); zip.write(text.bytes) }
    }
}
def pomLicense = new File(basedir, 'LICENSE-pom.txt')
pomLicense.text = 'The pom license'
def secondLicense = new File(basedir, 'LICENSE-second.txt')
secondLicense.text = 'The second license'
def license = { File file -> "<license><name>${file.name}</name><url>${file.toURI()}</url></license>" }
['pomlicense', 'twolicenses', 'jarlicense', 'artifactlicense', 'bundle', 'nothing'].each { name ->
    def dir = new File(basedir, "repo/it/lic/$name/1.0")
    def licenses = name == 'pomlicense' ? "<licenses>${license(pomLicense)}</licenses>"
            : name == 'twolicenses' ? "<licenses>${license(pomLicense)}${license(secondLicense)}</licenses>" : ''
    jar(new File(dir, "$name-1.0.jar"), name == 'jarlicense' ? ['META-INF/LICENSE.txt': 'The jar license'] : ['x.txt': name])
    new File(dir, "$name-1.0.pom").text = """<project><modelVersion>4.0.0</modelVersion><groupId>it.lic</groupId>
<artifactId>$name</artifactId><version>1.0</version>$licenses</project>"""
}
new File(basedir, 'repo/it/lic/artifactlicense/1.0/artifactlicense-1.0.license').text = 'The artifact license'
jar(new File(basedir, 'repo/it/lic/bundle/1.0/bundle-1.0-licenses.zip'), ['LICENSE.txt': 'The bundled license'])
new File(localRepositoryPath, 'it/lic').deleteDir()
// a license file an earlier run left behind for a dependency that has none
new File(basedir, 'target/licenses').mkdirs()
new File(basedir, 'target/licenses/nothing-1.0-LICENSE').text = 'stale'
true
