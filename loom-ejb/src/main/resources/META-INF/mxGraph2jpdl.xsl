<?xml version="1.0" encoding="UTF-8"?>
<!--
  mxGraph model (mxGraphModel/root) to jPDL, for BPMDeploymentManager.deployFromMXGraph. A vertex
  becomes a node, an edge a transition of its source node to its target node. A cell whose value is
  an element, <task-node label="x" id="2"><mxCell vertex="1" .../></task-node> (the form
  MxGraphGraphicsHandler reads from mxpd.xml), is a node of the element's name called by its label;
  a plain <mxCell vertex="1" value="x" style="task-node;..."/> is a node of the type its style begins
  with, called by its value. A task node gets a task of its name. The process is named by the root
  cell (the cell without parent).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:key name="cell" match="*[@id]" use="@id"/>

	<xsl:template match="/">
		<xsl:variable name="root" select="//*[@id][(self::mxCell | mxCell)[not(@parent)]]"/>
		<process-definition name="{concat($root/@label, $root/@value)}">
			<xsl:for-each select="//*[@id][(self::mxCell | mxCell)[@vertex = '1']]">
				<xsl:variable name="type">
					<xsl:choose>
						<xsl:when test="self::mxCell"><xsl:value-of select="substring-before(concat(@style, ';'), ';')"/></xsl:when>
						<xsl:otherwise><xsl:value-of select="local-name()"/></xsl:otherwise>
					</xsl:choose>
				</xsl:variable>
				<xsl:element name="{$type}">
					<xsl:attribute name="name"><xsl:value-of select="concat(@label, @value)"/></xsl:attribute>
					<xsl:if test="$type = 'task-node'">
						<task name="{concat(@label, @value)}"/>
					</xsl:if>
					<xsl:for-each select="//*[@id][(self::mxCell | mxCell)[@edge = '1' and @source = current()/@id]]">
						<xsl:variable name="target" select="key('cell', (self::mxCell | mxCell)/@target)"/>
						<transition name="{concat(@label, @value)}" to="{concat($target/@label, $target/@value)}"/>
					</xsl:for-each>
				</xsl:element>
			</xsl:for-each>
		</process-definition>
	</xsl:template>
</xsl:stylesheet>
