package csdk.v2.runner.rest;

import csdk.v2.runner.CSDKLogger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Logs every exception a resource throws and answers with an error response. A
 * WebApplicationException, such as a 404, is logged at INFO and keeps its own response.
 */
@Provider
public class DebugMapper implements ExceptionMapper<Exception> {

	@Override
	public Response toResponse(Exception e) {
		final CSDKLogger logger = CSDKLogger.getInstance();
		if (e instanceof WebApplicationException) {
			logger.log("{0}", e);
			return ((WebApplicationException) e).getResponse();
		}
		logger.logException(e);
		return Response.serverError().type(MediaType.TEXT_PLAIN).entity(e.toString()).build();
	}
}
