def log = new File(basedir, 'build.log').text
assert log.contains('cli product = jira')
assert log.contains('cli httpPort = 2990')
assert log.contains('No product plugin found: declare one of com.atlassian.maven.plugins:maven-(amps|crowd|bamboo|confluence|fecru|jira|refapp)-plugin in the build plugins of it.dispatch:no-product:pom:1.0')
