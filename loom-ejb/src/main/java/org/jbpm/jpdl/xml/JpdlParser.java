/*
 * Parses a jPDL document into a dom4j Document with validation and external entity loading
 * switched off. Warnings and errors go to the problem listener as WARNING and ERROR problems, and
 * parsing continues. A fatal error is rethrown, which stops the parse, and it reaches the caller
 * wrapped in JpdlException like any other read failure.
 */
package org.jbpm.jpdl.xml;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.jbpm.jpdl.JpdlException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * parses jPDL documents; warnings and recoverable errors go to the problem listener.
 */
public class JpdlParser {

	private JpdlParser() {
	}

	public static Document parse(InputSource inputSource, final ProblemListener problemListener) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setValidation(false);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		reader.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException e) {
				problemListener.addProblem(new Problem(Problem.LEVEL_WARNING, e.getMessage(), e));
			}

			@Override
			public void error(SAXParseException e) {
				problemListener.addProblem(new Problem(Problem.LEVEL_ERROR, e.getMessage(), e));
			}

			@Override
			public void fatalError(SAXParseException e) throws SAXParseException {
				throw e;
			}
		});
		// The catch wraps every exception from read, including a rethrown fatal error, and keeps
		// its message and cause.
		try {
			return reader.read(inputSource);
		} catch (Exception e) {
			throw new JpdlException("couldn't parse process definition: " + e.getMessage(), e);
		}
	}
}
