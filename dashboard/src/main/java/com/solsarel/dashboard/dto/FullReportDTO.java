/*
 * Adds the template content as raw bytes to the fields inherited from LightReportDTO.
 */
package com.solsarel.dashboard.dto;

public class FullReportDTO extends LightReportDTO {

	private byte[] templateContent;

	public byte[] getTemplateContent() {
		return templateContent;
	}

	public void setTemplateContent(byte[] templateContent) {
		this.templateContent = templateContent;
	}

}
