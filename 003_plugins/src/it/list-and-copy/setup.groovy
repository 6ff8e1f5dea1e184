// it.fileonly:lib:1.0, only in the sample's file:// repository
import java.util.zip.*
def dir = new File(basedir, 'repo/it/fileonly/lib/1.0')
dir.mkdirs()
new File(dir, 'lib-1.0.pom').text = '''<project><modelVersion>4.0.0</modelVersion>
<groupId>it.fileonly</groupId><artifactId>lib</artifactId><version>1.0</version></project>'''
new ZipOutputStream(new FileOutputStream(new File(dir, 'lib-1.0.jar'))).withCloseable { zip ->
    zip.putNextEntry(new ZipEntry('lib.txt'))
    zip.write('lib'.bytes)
}
true
