<?xml version="1.0" encoding="UTF-8"?>
<!-- Effort report for spreadsheets: an HTML table with one row for every element that has attributes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" />

	<xsl:template match="/">
		<html>
			<body>
				<table border="1">
					<xsl:for-each select="//*[@*]">
						<tr>
							<td><xsl:value-of select="local-name()" /></td>
							<xsl:for-each select="@*">
								<td><xsl:value-of select="." /></td>
							</xsl:for-each>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
