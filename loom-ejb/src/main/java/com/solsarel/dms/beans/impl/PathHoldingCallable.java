/*
 * Abstract Callable<Object> base that only stores an input and an output file path for subclasses,
 * which must supply call(); the no-argument constructor leaves both paths null until the protected
 * setters run.
 */
package com.solsarel.dms.beans.impl;

import java.util.concurrent.Callable;

public abstract class PathHoldingCallable implements Callable<Object> {
	
	private String inputFilePath;
	private String outputFilePath;
	
	public PathHoldingCallable(){
		
	}
	
	public PathHoldingCallable(String inputPath, String outputPath){
		this.inputFilePath = inputPath;
		this.outputFilePath = outputPath;
	}

	protected String getInputFilePath() {
		return inputFilePath;
	}

	protected void setInputFilePath(String inputFilePath) {
		this.inputFilePath = inputFilePath;
	}

	protected String getOutputFilePath() {
		return outputFilePath;
	}

	protected void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}
}
