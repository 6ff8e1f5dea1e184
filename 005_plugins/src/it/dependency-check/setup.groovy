// a local copy of the NVD feeds in the JSON 1.0 format: one feed per year and the modified feed,
// the latter holding the one CVE for the sample's commons-collections 3.2.1
import groovy.json.JsonOutput
import java.util.zip.GZIPOutputStream

def nvd = new File(basedir, 'nvd')
nvd.mkdirs()
def cve = [
    cve: [data_type: 'CVE', data_format: 'MITRE', data_version: '4.0',
          CVE_data_meta: [ID: 'CVE-2015-7501', ASSIGNER: 'cve@mitre.org'],
          problemtype: [problemtype_data: [[description: [[lang: 'en', value: 'CWE-502']]]]],
          references: [reference_data: []],
          description: [description_data: [[lang: 'en', value: 'Deserialization of untrusted data in InvokerTransformer']]]],
    configurations: [CVE_data_version: '4.0', nodes: [[operator: 'OR', cpe_match: [[vulnerable: true,
          cpe23Uri: 'cpe:2.3:a:apache:commons_collections:3.2.1:*:*:*:*:*:*:*']]]]],
    impact: [baseMetricV2: [cvssV2: [version: '2.0', vectorString: 'AV:N/AC:L/Au:N/C:P/I:P/A:P', accessVector: 'NETWORK',
          accessComplexity: 'LOW', authentication: 'NONE', confidentialityImpact: 'PARTIAL', integrityImpact: 'PARTIAL',
          availabilityImpact: 'PARTIAL', baseScore: 7.5], severity: 'HIGH', exploitabilityScore: 10.0, impactScore: 6.4]],
    publishedDate: '2017-11-09T17:29Z', lastModifiedDate: '2019-01-01T00:00Z']
def feed = { String name, List items ->
    def json = JsonOutput.toJson([CVE_data_type: 'CVE', CVE_data_format: 'MITRE', CVE_data_version: '4.0',
                                  CVE_data_numberOfCVEs: "${items.size()}", CVE_data_timestamp: '2019-01-01T00:00Z', CVE_Items: items])
    def file = new File(nvd, "nvdcve-1.0-${name}.json.gz")
    new GZIPOutputStream(new FileOutputStream(file)).withCloseable { it.write(json.getBytes('UTF-8')) }
    new File(nvd, "nvdcve-1.0-${name}.meta").text = "lastModifiedDate:2019-01-01T00:00:00-05:00\r\nsize:${json.length()}\r\ngzSize:${file.length()}\r\n"
}
(2002..Calendar.instance.get(Calendar.YEAR)).each { feed("$it", []) }
feed('modified', [cve])
new File(basedir, 'feeds.properties').text = """cveUrlBase=file://${nvd.path}/nvdcve-1.0-%d.json.gz
cveUrlModified=file://${nvd.path}/nvdcve-1.0-modified.json.gz
dataDirectory=${new File(basedir, 'dc-data').path}
"""
true
