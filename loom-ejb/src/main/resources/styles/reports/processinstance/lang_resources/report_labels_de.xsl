<?xml version="1.0" encoding="UTF-8"?>
<!-- Labels of the process instance report (German), read by the report stylesheets with document(). -->
<labels>
	<label key="title">Prozessinstanz-Bericht</label>
	<label key="created">Erstellt</label>
	<label key="processinstance">Prozessinstanz</label>
	<label key="activities">Aktivitäten</label>
	<label key="activity">Aktivität</label>
	<label key="activitynotes">Notizen zu Aktivitäten</label>
	<label key="processvariables">Prozessvariablen</label>
	<label key="processvariable">Variable</label>
	<label key="comment">Kommentar</label>
	<label key="assignmentlog">Zuweisung</label>
</labels>
