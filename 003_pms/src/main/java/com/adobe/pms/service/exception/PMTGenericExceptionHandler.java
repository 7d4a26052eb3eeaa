/*
 * Turns any Throwable handed to it by the JAX-RS runtime into an HTTP 500 response whose JSON body
 * holds a single "message" field. toResponse first passes the exception's message through
 * logExceptionMessage, which logs a non-empty message at debug level or swaps in a fixed fallback
 * text. It then logs the stack trace at debug level, and only after both steps builds the
 * response.
 */
package com.adobe.pms.service.exception;

import com.adobe.pms.es.client.JSONConverter;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class to handle Generic Exception
 * 
 */


@Provider
public class PMTGenericExceptionHandler 
implements ExceptionMapper<Throwable> 
{

	static final Logger LOG = LogManager.getLogger(PMTGenericExceptionHandler.class);

	public Response toResponse(Throwable exception) 
	{	
		
		String message = exception.getMessage();
		message = logExceptionMessage(exception, message);
		logExceptionStackTrace(exception);
		
		// The status is 500 for every exception this mapper handles, whatever its type.
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				.type(MediaType.APPLICATION_JSON).entity(JSONConverter.INSTANCE.getNode("message", message)).build();
	}
	
	/**
	 * Method to log Exception StackTrace in Debug Mode.
	 * 
	 * @param exception
	 */
	private void logExceptionStackTrace(Throwable exception) {
		
		if(exception.getStackTrace()!=null)
		{
			StringBuilder builder = new StringBuilder();	

			// Each frame is wrapped between two message-bundle strings, and the whole string is
			// built even when debug logging is off, because the concatenation runs before
			// LOG.debug is called.
			for (StackTraceElement traceElement : exception.getStackTrace())
					builder.append(Messages.getString("PMSGenericExceptionHandler.1")+ traceElement +Messages.getString("PMSGenericExceptionHandler.2"));
			
			LOG.debug(Messages.getString("PMSGenericExceptionHandler.3") + builder.toString());
		}
	}

	/**
	 * Method to log Exception Message
	 * 
	 * 
	 * @param exception
	 * @param message
	 * @return String
	 */
	private String logExceptionMessage(Throwable exception,	String message) {
		// A null or empty message becomes the fallback text, so the JSON body never carries a null
		// message.
		if(message!= null && message.length()!= 0)
			LOG.debug(Messages.getString("PMSGenericExceptionHandler.4")+ exception.getMessage());
		else
			message = "an error occured while processing your request";
		return message;
	}
}
