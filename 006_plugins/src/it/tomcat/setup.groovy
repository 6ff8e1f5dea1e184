// a Tomcat 5.5 layout holding empty jars: the goal only reads their names
['bin/bootstrap.jar', 'bin/commons-daemon.jar', 'bin/catalina.sh', 'common/lib/servlet-api.jar', 'server/lib/catalina.jar'].each {
    def file = new File(basedir, "tomcat-home/$it")
    file.parentFile.mkdirs()
    file.text = ''
}
true
