<?xml version="1.0" encoding="UTF-8"?>
<!-- Labels of the process instance report (English, also the fallback language), read by the report stylesheets with document(). -->
<labels>
	<label key="title">Process instance report</label>
	<label key="created">Created</label>
	<label key="processinstance">Process instance</label>
	<label key="activities">Activities</label>
	<label key="activity">Activity</label>
	<label key="activitynotes">Activity notes</label>
	<label key="processvariables">Process variables</label>
	<label key="processvariable">Variable</label>
	<label key="comment">Comment</label>
	<label key="assignmentlog">Assignment</label>
</labels>
