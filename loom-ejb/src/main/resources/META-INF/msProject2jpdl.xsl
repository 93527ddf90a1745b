<?xml version="1.0" encoding="UTF-8"?>
<!--
  MS Project XML (Project: Name, Tasks/Task: UID, Name, PredecessorLink/PredecessorUID) to jPDL, for
  BPMDeploymentManager.deployFromMSProject: a start state, a task node with one task per task (not the
  project's summary task UID 0 nor other summary tasks) and an end state. The start state leads to the
  tasks without predecessor, each task to the tasks it precedes, a task that precedes none to the end.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:p="http://schemas.microsoft.com/project" exclude-result-prefixes="p">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:key name="successor" match="p:Task[p:UID != 0 and not(p:Summary = 1)]" use="p:PredecessorLink/p:PredecessorUID"/>

	<xsl:template match="/p:Project">
		<xsl:variable name="tasks" select="p:Tasks/p:Task[p:UID != 0 and not(p:Summary = 1)]"/>
		<process-definition name="{p:Name}">
			<start-state name="start">
				<xsl:for-each select="$tasks[not(p:PredecessorLink)]">
					<transition name="{p:Name}" to="{p:Name}"/>
				</xsl:for-each>
			</start-state>
			<xsl:for-each select="$tasks">
				<task-node name="{p:Name}">
					<task name="{p:Name}"/>
					<xsl:for-each select="key('successor', p:UID)">
						<transition name="{p:Name}" to="{p:Name}"/>
					</xsl:for-each>
					<xsl:if test="not(key('successor', p:UID))">
						<transition to="end"/>
					</xsl:if>
				</task-node>
			</xsl:for-each>
			<end-state name="end"/>
		</process-definition>
	</xsl:template>
</xsl:stylesheet>
