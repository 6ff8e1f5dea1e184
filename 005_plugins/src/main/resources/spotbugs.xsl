<?xml version="1.0" encoding="UTF-8"?>
<!-- SpotBugs XML report to HTML: one row per bug. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/BugCollection">
        <html>
            <head><title>SpotBugs report</title></head>
            <body>
                <h1>SpotBugs report</h1>
                <p><xsl:value-of select="count(BugInstance)"/> bugs</p>
                <table border="1">
                    <tr><th>Rank</th><th>Category</th><th>Type</th><th>Class</th><th>Line</th><th>Message</th></tr>
                    <xsl:for-each select="BugInstance">
                        <xsl:sort select="@rank" data-type="number"/>
                        <tr>
                            <td><xsl:value-of select="@rank"/></td>
                            <td><xsl:value-of select="@category"/></td>
                            <td><xsl:value-of select="@type"/></td>
                            <td><xsl:value-of select="Class/@classname"/></td>
                            <td><xsl:value-of select="SourceLine/@start"/></td>
                            <td><xsl:value-of select="ShortMessage"/></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
