/*
 * Adds nothing to MergePDFDocumentsHandler, so it behaves exactly the same.
 */
package com.solsarel.bpm.actionhandler;

public class MergePDFDocumentHandler extends MergePDFDocumentsHandler
{
	
}
