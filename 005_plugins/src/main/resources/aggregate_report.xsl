<?xml version="1.0" encoding="UTF-8"?>
<!-- The summary of the security check: one row per tool, its critical issues and its report. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/reports">
        <html>
            <head><title>Security check</title></head>
            <body>
                <h1>Security check</h1>
                <table border="1">
                    <tr><th>Tool</th><th>Critical issues</th><th>Report</th></tr>
                    <xsl:for-each select="report">
                        <tr>
                            <td><xsl:value-of select="@tool"/></td>
                            <td><xsl:value-of select="@criticalIssues"/></td>
                            <td>
                                <xsl:choose>
                                    <xsl:when test="@htmlLink"><a href="{@htmlLink}"><xsl:value-of select="@htmlLink"/></a></xsl:when>
                                    <xsl:otherwise>no report</xsl:otherwise>
                                </xsl:choose>
                            </td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
