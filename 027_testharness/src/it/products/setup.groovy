// two free loopback ports for each product
def free = { new ServerSocket(0, 1, InetAddress.loopbackAddress).withCloseable { it.localPort } }
new File(basedir, 'ports.properties').text = ['jira', 'confluence', 'bamboo', 'fisheye'].collect {
    "${it}.http.port=${free()}\n${it}.control.port=${free()}\n"
}.join('')
true
