<?xml version="1.0" encoding="UTF-8"?>
<!-- ExcelServlet: the <Envelope> of a bean or entity export as an Excel 2003 XML workbook,
     one row per <return>, the element names of the first <return> as the header row. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns="urn:schemas-microsoft-com:office:spreadsheet" xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">

	<xsl:template match="/Envelope">
		<Workbook>
			<Worksheet ss:Name="tim_report">
				<Table>
					<Row>
						<xsl:for-each select="return[1]/*">
							<Cell><Data ss:Type="String"><xsl:value-of select="local-name()"/></Data></Cell>
						</xsl:for-each>
					</Row>
					<xsl:for-each select="return">
						<xsl:variable name="row" select="."/>
						<Row>
							<xsl:for-each select="../return[1]/*">
								<xsl:variable name="name" select="local-name()"/>
								<Cell><Data ss:Type="String"><xsl:value-of select="$row/*[local-name() = $name]"/></Data></Cell>
							</xsl:for-each>
						</Row>
					</xsl:for-each>
				</Table>
			</Worksheet>
		</Workbook>
	</xsl:template>
</xsl:stylesheet>
