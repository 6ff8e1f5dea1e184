// the two jars maven-source-plugin leaves in target/: main sources and test sources
import java.util.zip.*
['sources', 'test-sources'].each { kind ->
    def file = new File(basedir, "target/sample-1.0-${kind}.jar")
    file.parentFile.mkdirs()
    new ZipOutputStream(new FileOutputStream(file)).withCloseable { zip ->
        zip.putNextEntry(new ZipEntry("${kind}.txt"))
        zip.write(kind.bytes)
    }
}
true
