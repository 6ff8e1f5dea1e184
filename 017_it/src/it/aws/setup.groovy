// the AWS stand-in on a free loopback port over HTTPS, listing one key a page, and the SDK endpoints that name it
import java.util.zip.*
def sh(String... cmd) {
    def p = new ProcessBuilder(cmd as List).directory(basedir).redirectErrorStream(true).start()
    def out = p.inputStream.text
    assert p.waitFor() == 0 : "${cmd.join(' ')}: $out"
}
def port = new ServerSocket(0, 1, InetAddress.loopbackAddress).withCloseable { it.localPort }
new File(basedir, 'aws.p12').delete()
sh("${System.getProperty('java.home')}/bin/keytool", '-genkeypair', '-alias', 'aws', '-keyalg', 'RSA', '-dname', 'CN=127.0.0.1',
        '-ext', 'san=ip:127.0.0.1', '-validity', '2', '-storetype', 'PKCS12', '-keystore', 'aws.p12', '-storepass', 'changeit')
System.properties['it.aws.port'] = "$port"
System.properties['it.aws.server'] = new ProcessBuilder('java', '-jar', serverJar, "$port", 'aws.p12', 'changeit', '1')
        .directory(basedir).redirectErrorStream(true).redirectOutput(new File(basedir, 'server.log')).start()
for (int i = 0; i < 100; i++) {
    try { new Socket(InetAddress.loopbackAddress, port).close(); break } catch (IOException e) { sleep 100 }
}
def endpoint = { """{"endpoints": {"it-local-1": {"hostname": "127.0.0.1:$port"}}}""" }
def endpoints = """{"version": 3, "partitions": [{"partition": "aws", "partitionName": "AWS stand-in", "dnsSuffix": "amazonaws.com",
    "regionRegex": "^it\\\\-local\\\\-\\\\d+\$",
    "defaults": {"hostname": "{service}.{region}.{dnsSuffix}", "protocols": ["https"], "signatureVersions": ["v4"]},
    "regions": {"it-local-1": {"description": "this machine"}},
    "services": {"ec2": ${endpoint()}, "cloudformation": ${endpoint()}, "ssm": ${endpoint()},
                 "s3": {"defaults": {"signatureVersions": ["s3v4"]}, "endpoints": {"it-local-1": {"hostname": "127.0.0.1:$port"}}}}}]}"""
new ZipOutputStream(new FileOutputStream(new File(basedir, 'endpoints.jar'))).withCloseable { zip ->
    zip.putNextEntry(new ZipEntry('com/amazonaws/partitions/override/endpoints.json'))
    zip.write(endpoints.getBytes('UTF-8'))
}
true
