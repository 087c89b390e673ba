/*
 * JAX-RS resource that answers GET on path scanned with the fixed text scanned.
 */
package restpkg.a;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("scanned")
public class ScannedResource {
	@GET
	public String get() {
		return "scanned";
	}
}
