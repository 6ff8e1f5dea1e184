import groovy.xml.XmlSlurper
import javax.tools.ToolProvider

def text = { new File(basedir, it).text }
def descriptor = new XmlSlurper().parseText(text('src/main/resources/atlassian-plugin.xml'))
assert descriptor.component.size() == 0 && descriptor.'component-import'.size() == 0
assert descriptor.'module-type'.@key == 'widget' && descriptor.'web-item'.@key == 'link'
assert text('src/main/resources/META-INF/spring/scan.xml').contains('<atlassian-scanner:scan-indexes/>')

def greeter = text('src/main/java/it/assc/impl/DefaultGreeter.java')
assert greeter.contains('@com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService(it.assc.api.Greeter.class)')
assert greeter.contains('@javax.inject.Named("greeter")')
assert greeter.contains('@javax.inject.Inject()')
assert text('src/main/java/it/assc/impl/Helper.java').contains('@javax.inject.Named("helper")')

def generated = 'src/main/java/com/atlassian/plugins/'
def classpath = text(generated + 'ClasspathComponents.java')
assert classpath.contains('@com.atlassian.plugin.spring.scanner.annotation.imports.ClasspathComponentImport("external") final it.external.ExternalThing externalThing')
assert classpath.count('ClasspathComponentImport("ext") final it.external.External external') == 1
assert text(generated + 'jiraComponentImports.java').contains('ComponentImport("userManager") final it.external.UserManager userManager')
def imports = text(generated + 'ComponentImports.java')
['searchService': 'SearchService', 'issueService': 'IssueService', 'projectManager': 'ProjectManager'].each { name, type ->
    assert imports.count("private final it.external.$type $name;") == 1
    assert imports.count("ComponentImport(\"$name\") final it.external.$type $name,") + imports.count("ComponentImport(\"$name\") final it.external.$type $name\n") == 1
    assert imports.count("this.$name = $name;") == 1
}
assert !new File(basedir, 'main').exists()

def pom = text('pom.xml')
assert pom.contains('<artifactId>atlassian-spring-scanner</artifactId>') && pom.contains('<artifactId>javax.inject</artifactId>')
assert pom.contains('<Atlassian-Plugin-Key>it.assc.sample</Atlassian-Plugin-Key>')
assert !pom.contains('xmlns=""')

def spring = text('spring/src/main/java/it/spring/SpringHelper.java')
assert spring.contains('@org.springframework.stereotype.Component("helper")')
assert spring.contains('@org.springframework.beans.factory.annotation.Autowired()')

// the converted sources compile against the annotation stand-ins
def sources = []
['src/main/java', 'spring/src/main/java', 'stand-ins'].each { dir ->
    new File(basedir, dir).eachFileRecurse(groovy.io.FileType.FILES) { if (it.name.endsWith('.java')) sources << it.path }
}
def classes = new File(basedir, 'target/converted-classes')
classes.mkdirs()
assert ToolProvider.systemJavaCompiler.run(null, null, null, (['-d', classes.path] + sources) as String[]) == 0
true
