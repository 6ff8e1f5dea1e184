import groovy.json.JsonSlurper
import javax.net.ssl.*
import java.security.cert.X509Certificate

// a query to the stand-in, trusting the certificate the test made
def query = { String form ->
    def ssl = SSLContext.getInstance('TLS')
    ssl.init(null, [[checkClientTrusted: { a, b -> }, checkServerTrusted: { a, b -> }, getAcceptedIssuers: { new X509Certificate[0] }] as X509TrustManager] as TrustManager[], null)
    def connection = (HttpsURLConnection) new URL("https://127.0.0.1:${System.properties['it.aws.port']}/").openConnection()
    connection.SSLSocketFactory = ssl.socketFactory
    connection.hostnameVerifier = { h, s -> true }
    connection.requestMethod = 'POST'
    connection.doOutput = true
    connection.outputStream.withCloseable { it.write(form.bytes) }
    [connection.responseCode, (connection.responseCode < 400 ? connection.inputStream : connection.errorStream).text]
}
try {
    def stack = new JsonSlurper().parse(new File(basedir, 'target/stack.json'))
    assert stack.awsRegion == 'it-local-1'
    def resources = stack.resources.stackResourceSummaries
    def physical = { id -> resources.find { it.logicalResourceId == id }.physicalResourceId }
    assert resources*.resourceType.sort() == ['AWS::EC2::Instance', 'AWS::S3::Bucket', 'AWS::S3::Bucket']
    assert new File(basedir, "target/${stack.keyPairName}.pem").text.startsWith('-----BEGIN PRIVATE KEY-----')

    def server = new File(basedir, 'server.log').text
    assert server.contains("S3 PUT ${physical('InputBucket')} input.txt")
    assert server =~ /SSM SendCommand .*"InstanceIds":\["${physical('App')}"\].*"commands":\["cat input.txt"\]/
    assert new File(basedir, 'target/s3/OutputBucket/result.txt').text == 'result of the step\n'
    assert new File(basedir, 'target/s3/OutputBucket/second.txt').text == 'second page\n'

    def log = new File(basedir, 'build.log').text
    assert log.contains('ec2-user@127.0.0.1')
    assert log.contains("Deleting input.txt from ${physical('InputBucket')}")
    assert log.contains("Deleting second.txt from ${physical('OutputBucket')}")
    def keyPairs = query('Action=DescribeKeyPairs&Version=2016-11-15')
    assert keyPairs[0] == 200 && !keyPairs[1].contains(stack.keyPairName)
    assert query("Action=DescribeStacks&Version=2010-05-15&StackName=${stack.stackName}")[0] == 400
} finally {
    System.properties.remove('it.aws.port')
    System.properties.remove('it.aws.server').destroy()
}
true
