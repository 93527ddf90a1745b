<?xml version="1.0" encoding="UTF-8"?>
<!-- Report as PDF (XSL-FO for FOP): every element of the report a block with its name, its attributes and,
     indented, its children. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:output method="xml" encoding="UTF-8" indent="yes" />

	<xsl:template match="/">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="1.5cm">
					<fo:region-body margin-bottom="1cm" />
					<fo:region-after extent="0.8cm" />
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:static-content flow-name="xsl-region-after">
					<fo:block font-size="8pt" text-align="end"><fo:page-number /></fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body" font-family="sans-serif" font-size="10pt">
					<xsl:apply-templates select="*" />
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="*">
		<fo:block margin-left="{count(ancestor::*) * 0.5}cm" space-before="4pt" keep-together.within-page="auto">
			<fo:block font-weight="bold"><xsl:value-of select="local-name()" /></fo:block>
			<xsl:for-each select="@*">
				<fo:block><xsl:value-of select="local-name()" />: <xsl:value-of select="." /></fo:block>
			</xsl:for-each>
			<xsl:if test="normalize-space(text())">
				<fo:block><xsl:value-of select="normalize-space(text())" /></fo:block>
			</xsl:if>
			<xsl:apply-templates select="*" />
		</fo:block>
	</xsl:template>
</xsl:stylesheet>
