assert new File(basedir, 'target/checkout/dep/file.txt').text == 'head'
assert new File(basedir, 'target/checkout/dep-1.0/file.txt').text == 'released'
