// the stand-in repository manager on a free loopback port
def port = new ServerSocket(0, 1, InetAddress.loopbackAddress).withCloseable { it.localPort }
System.properties['it.staging.server'] = new ProcessBuilder('java', '-jar', serverJar, "$port", 'deployer', 'secret')
        .redirectErrorStream(true).redirectOutput(new File(basedir, 'server.log')).start()
for (int i = 0; i < 100; i++) {
    try { new Socket(InetAddress.loopbackAddress, port).close(); break } catch (IOException e) { sleep 100 }
}
new File(basedir, 'server.properties').text = "artifactoryUrl=http://127.0.0.1:$port\n"
true
