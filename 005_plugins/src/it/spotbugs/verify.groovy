import groovy.xml.XmlSlurper
def reports = new File(basedir, 'target/secreports')
def bugs = new XmlSlurper().parse(new File(reports, 'spotbugsXml.xml')).BugInstance
assert bugs*.@type*.text().containsAll(['WEAK_MESSAGE_DIGEST_MD5', 'COMMAND_INJECTION'])
def critical = bugs.findAll { it.@rank.text().toInteger() < 10 }.size()
assert new File(reports, 'spotbugs_report.html').text.contains('COMMAND_INJECTION')
def summary = new File(reports, 'seccheck_report.html').text
assert summary =~ "<td>SpotBugs</td>\\s*<td>$critical</td>\\s*<td><a href=\"spotbugs_report.html\">"
def custom = new XmlSlurper().parse(new File(basedir, 'target/custom/spotbugsXml.xml')).BugInstance*.@type*.text()
assert custom.contains('WEAK_MESSAGE_DIGEST_MD5') && !custom.contains('COMMAND_INJECTION')
true
