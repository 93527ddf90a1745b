<?xml version="1.0" encoding="UTF-8"?>
<!-- Process instance report as an Excel 2003 XML workbook (SpreadsheetML): the title row, then one
     row per element of the report tree, its label and one cell per attribute. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="urn:schemas-microsoft-com:office:spreadsheet"
	xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>
	<xsl:param name="languageFile"/>
	<xsl:variable name="labels" select="document(concat('file://', $languageFile))/labels"/>

	<xsl:template match="/loomreport">
		<xsl:processing-instruction name="mso-application">progid="Excel.Sheet"</xsl:processing-instruction>
		<Workbook>
			<Worksheet ss:Name="{@worksheetpiname}">
				<Table>
					<Row>
						<Cell><Data ss:Type="String"><xsl:value-of select="$labels/label[@key='title']"/></Data></Cell>
						<Cell><Data ss:Type="String"><xsl:value-of select="@rootpiname"/></Data></Cell>
						<Cell><Data ss:Type="String"><xsl:value-of select="@datetime"/> (<xsl:value-of select="@timezone"/>)</Data></Cell>
					</Row>
					<xsl:for-each select="descendant::*">
						<Row>
							<Cell>
								<Data ss:Type="String">
									<xsl:choose>
										<xsl:when test="$labels/label[@key=name(current())]"><xsl:value-of select="$labels/label[@key=name(current())]"/></xsl:when>
										<xsl:otherwise><xsl:value-of select="name()"/></xsl:otherwise>
									</xsl:choose>
								</Data>
							</Cell>
							<xsl:for-each select="@*[name() != 'logolink']">
								<Cell><Data ss:Type="String"><xsl:value-of select="name()"/>: <xsl:value-of select="."/></Data></Cell>
							</xsl:for-each>
						</Row>
					</xsl:for-each>
				</Table>
			</Worksheet>
		</Workbook>
	</xsl:template>
</xsl:stylesheet>
