def reports = new File(basedir, 'consumer/target/surefire-reports').list().findAll { it.endsWith('.xml') }.sort()
assert reports == ['TEST-it.unpack.ExportedJUnit4Test.xml', 'TEST-it.unpack.PlainJUnit3Test.xml']
assert new File(basedir, 'consumer/target/test-classes/it/unpack/Helper.class').isFile()
