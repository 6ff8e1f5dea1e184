import groovy.xml.XmlSlurper
def xml = { new XmlSlurper().parse(new File(basedir, it)) }
def ipr = xml('webapp.ipr')
assert ipr.component.find { it.@name == 'ProjectModuleManager' }.modules.module*.@filepath*.text()
        .contains('$PROJECT_DIR$/modules/tomcat_env_webapp/tomcat_env_webapp.iml')
assert ipr.component.find { it.@name == 'libraryTable' }.library.find { it.@name == 'Main Build Resources' }.size() == 1

def run = xml('webapp.iws').component.find { it.@name == 'RunManager' }.configuration.find { it.@name == 'Tomcat-webapp' }
assert run.option.find { it.@name == 'MAIN_CLASS_NAME' }.@value == 'org.apache.catalina.startup.Bootstrap'
assert run.module.@name == 'tomcat_env_webapp'

def home = new File(basedir, 'tomcat-home').path
def jars = xml('modules/tomcat_env_webapp/tomcat_env_webapp.iml').component.orderEntry.library.CLASSES.root*.@url*.text()
assert jars.containsAll(["jar://$home/bin/bootstrap.jar!/", "jar://$home/bin/commons-daemon.jar!/",
        "jar://$home/common/lib/servlet-api.jar!/", "jar://$home/server/lib/catalina.jar!/"]*.toString())
assert !jars.any { it.contains('catalina.sh') }

def server = xml('tomcat_webapp/conf/server.xml')
assert server.@port == '8124'
assert server.Service.Connector.@port == '8123'
def context = server.Service.Engine.Host.Context
assert context.@path == '/shop' && context.@docBase == 'src/main/webapp'
assert context.Resource.@name == 'jdbc/ShopDS' && context.Resource.@url == 'jdbc:hsqldb:mem:shop'
assert new File(basedir, 'tomcat_webapp/conf/web.xml').isFile()
def jars6 = xml('tomcat6/modules/tomcat_env_webapp6/tomcat_env_webapp6.iml').component.orderEntry.library.CLASSES.root*.@url*.text()
assert jars6 == ["jar://${new File(basedir, 'tomcat6/tomcat6-home').path}/bin/bootstrap.jar!/".toString()]
true
