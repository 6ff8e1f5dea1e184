def text = { new File(basedir, it).text }
def config = { new File(basedir, it).path }

def jira = text('jira/target/response.txt')
assert jira.contains("home jira.home=${config('jira/target/jira/jira-config')}/jira-home")
assert jira.contains('datasource jdbc/JiraDS=') && jira.contains('lib jira-sample-1.0.jar')
def script = text('jira/target/jira/jira-config/jira-home/database.script')
assert script.contains("'${config('jira/target/jira/jira-config')}/jira-home/attachments'") && script =~ /'http:\/\/localhost:\d+\/jira'/
def entityEngine = text('jira/target/jira/jira-webapp/WEB-INF/classes/entityengine.xml')
assert entityEngine.contains('field-type-name="hsql"') && entityEngine.contains('jndi-name="java:comp/env/UserTransaction"')

def confluence = text('confluence/target/response.txt')
assert confluence.contains("home confluence.home=${config('confluence/target/confluence/confluence-config')}/confluence-home")
assert confluence.contains('lib confluence-sample-1.0.jar')
assert text('confluence/target/confluence/confluence-config/confluence-home/confluence.cfg.xml').contains(config('confluence/target/confluence/confluence-config') + '/confluence-home/database')

def bamboo = text('bamboo/target/response.txt')
assert bamboo.contains("home bamboo.home=${config('bamboo/target/bamboo/bamboo-config')}/bamboo-home")
assert bamboo.contains('datasource jdbc/BambooDS=') && bamboo.contains('lib bamboo-sample-1.0.jar')

def fisheye = text('fisheye/target/response.txt')
def svnroot = config('fisheye/target/svnroot/svnroot')
assert fisheye.contains("<svn url=\"file://$svnroot\"")
assert new File(svnroot, 'format').isFile()
assert fisheye.contains('lib fisheye-sample-1.0.jar') && fisheye.contains('lib hsqldb-1.8.0.10.jar')
true
