// a Tomcat 5.5 layout and, for tomcat6/, a Tomcat 6 one, holding empty jars: the goal only reads their names
['bin/bootstrap.jar', 'bin/commons-daemon.jar', 'bin/catalina.sh', 'common/lib/servlet-api.jar', 'server/lib/catalina.jar'].collect { "tomcat-home/$it" }
        .plus(['tomcat6/tomcat6-home/bin/bootstrap.jar', 'tomcat6/tomcat6-home/lib/catalina.jar']).each {
    def file = new File(basedir, it)
    file.parentFile.mkdirs()
    file.text = ''
}
true
