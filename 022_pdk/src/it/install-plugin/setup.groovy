// the stand-in server on a free loopback port, with the plugins folder server-plugins/ and a password
// that a URL query must encode
def port = new ServerSocket(0, 1, InetAddress.loopbackAddress).withCloseable { it.localPort }
def plugins = new File(basedir, 'server-plugins')
def server = new ProcessBuilder('java', '-jar', serverJar, "$port", 'admin', 's3cr&t+1', plugins.path)
        .redirectErrorStream(true).redirectOutput(new File(basedir, 'server.log')).start()
System.properties['it.pdk.server'] = server
for (int i = 0; i < 100; i++) {
    try { new Socket(InetAddress.loopbackAddress, port).close(); break } catch (IOException e) { sleep 100 }
}
new File(basedir, 'server.properties').text = """serverUrl=http://127.0.0.1:$port
user=admin
pass=s3cr&t+1
pluginKey=it.pdk.sample
pluginsHome=${plugins.path}
"""
true
