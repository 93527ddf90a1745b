<?xml version="1.0" encoding="UTF-8"?>
<!-- Process instance report as XSL-FO (LoomBPMPIReportingManagerImpl, FOP): the title line, then
     every element of the report tree with its attributes, indented by depth. Labels come from the
     labels file of the report language (parameter languageFile, a file path). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:param name="languageFile"/>
	<xsl:param name="showProcessGraphic" select="false()"/>
	<xsl:param name="imageData"/>
	<xsl:variable name="labels" select="document(concat('file://', $languageFile))/labels"/>

	<xsl:template match="/loomreport">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="1.5cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="9pt">
					<fo:block font-size="14pt" font-weight="bold"><xsl:value-of select="$labels/label[@key='title']"/>: <xsl:value-of select="@rootpiname"/></fo:block>
					<fo:block space-after="8pt"><xsl:value-of select="$labels/label[@key='created']"/>: <xsl:value-of select="@datetime"/> (<xsl:value-of select="@timezone"/>)</fo:block>
					<xsl:if test="$showProcessGraphic and string($imageData) != ''">
						<fo:block><fo:external-graphic src="url('data:image/png;base64,{$imageData}')" content-width="scale-to-fit" width="100%"/></fo:block>
					</xsl:if>
					<xsl:apply-templates select="*"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="*">
		<fo:block space-before="3pt" margin-left="{(count(ancestor::*) - 1) * 10}pt">
			<fo:inline font-weight="bold">
				<xsl:choose>
					<xsl:when test="$labels/label[@key=name(current())]"><xsl:value-of select="$labels/label[@key=name(current())]"/></xsl:when>
					<xsl:otherwise><xsl:value-of select="name()"/></xsl:otherwise>
				</xsl:choose>
			</fo:inline>
			<xsl:for-each select="@*[name() != 'logolink']">
				<xsl:text> </xsl:text><xsl:value-of select="name()"/>: <xsl:value-of select="."/>
			</xsl:for-each>
			<xsl:if test="normalize-space(text()) != ''"><xsl:text> </xsl:text><xsl:value-of select="normalize-space(text())"/></xsl:if>
		</fo:block>
		<xsl:apply-templates select="*"/>
	</xsl:template>
</xsl:stylesheet>
