<?xml version="1.0" encoding="UTF-8"?>
<!-- PDFServlet: the <Envelope> of a bean or entity export (optional <headline> with <field name=""/>,
     then one <return> per object) as a table in XSL-FO, rendered by FOP. Without a headline the
     columns are the elements of the first <return>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:param name="versionParam" select="'2.0'"/>

	<xsl:template match="/Envelope">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="1.5cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="8pt">
					<fo:block/>
					<xsl:if test="return">
					<fo:table width="100%" border="0.5pt solid black">
						<fo:table-header font-weight="bold" background-color="#dddddd">
							<fo:table-row>
								<xsl:choose>
									<xsl:when test="headline/field">
										<xsl:for-each select="headline/field">
											<xsl:call-template name="cell"><xsl:with-param name="text" select="@name"/></xsl:call-template>
										</xsl:for-each>
									</xsl:when>
									<xsl:otherwise>
										<xsl:for-each select="return[1]/*">
											<xsl:call-template name="cell"><xsl:with-param name="text" select="local-name()"/></xsl:call-template>
										</xsl:for-each>
									</xsl:otherwise>
								</xsl:choose>
							</fo:table-row>
						</fo:table-header>
						<fo:table-body>
							<xsl:for-each select="return">
								<xsl:variable name="row" select="."/>
								<fo:table-row>
									<xsl:choose>
										<xsl:when test="../headline/field">
											<xsl:for-each select="../headline/field">
												<xsl:variable name="name" select="@name"/>
												<xsl:call-template name="cell"><xsl:with-param name="text" select="$row/*[local-name() = $name]"/></xsl:call-template>
											</xsl:for-each>
										</xsl:when>
										<xsl:otherwise>
											<xsl:for-each select="../return[1]/*">
												<xsl:variable name="name" select="local-name()"/>
												<xsl:call-template name="cell"><xsl:with-param name="text" select="$row/*[local-name() = $name]"/></xsl:call-template>
											</xsl:for-each>
										</xsl:otherwise>
									</xsl:choose>
								</fo:table-row>
							</xsl:for-each>
						</fo:table-body>
					</fo:table>
					</xsl:if>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template name="cell">
		<xsl:param name="text"/>
		<fo:table-cell border="0.5pt solid black" padding="2pt">
			<fo:block><xsl:value-of select="$text"/></fo:block>
		</fo:table-cell>
	</xsl:template>
</xsl:stylesheet>
