package com.solsarel.bpm.event;

/**
 * Exception class which has to be used for thrown errors using {@link ThrowBusinessExceptionHandler} with jBPM in order
 * to communicate with {@link BoundaryExceptionHandler} instances.
 */
public class BusinessException extends RuntimeException {

}
