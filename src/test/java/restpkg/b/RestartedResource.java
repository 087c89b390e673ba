/*
 * JAX-RS resource that answers GET on path restarted with the fixed text restarted.
 */
package restpkg.b;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("restarted")
public class RestartedResource {
	@GET
	public String get() {
		return "restarted";
	}
}
