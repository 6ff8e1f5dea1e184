import groovy.xml.XmlSlurper

def report = new XmlSlurper().parse(new File(basedir, 'target/banned-packages-junit.xml'))
assert report.@name == 'sample'
def methods = report.testcase.collect { it.@classname.text() + '#' + it.@name.text() }.sort()
assert methods == ['it.scan.api.Api#create', 'it.scan.api.Api#use']
assert report.testcase.every { it.failure.@message.text() == 'it\\.scan\\.internal' }
def log = new File(basedir, 'build.log').text
assert log.contains('Banned Packages in use')
