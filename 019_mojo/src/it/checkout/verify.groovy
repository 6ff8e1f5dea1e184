assert new File(basedir, 'target/checkout/dep/file.txt').text == 'head'
assert new File(basedir, 'target/checkout/dep-1.0/file.txt').text == 'released'
assert new File(basedir, 'build.log').text.contains('No <scm> in the pom of com.atlassian.it:noscm:pom:1.0')
