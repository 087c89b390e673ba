/*
 * Counts in-flight requests: the pre-matching request filter increments one shared, lazily created
 * counter and the response filter decrements it. RestController reloads its container while
 * holding the counter's lock, and delays the reload while the count is nonzero.
 */
package csdk.v2.runner.rest;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

@Provider
@PreMatching
public class ReloadFilter implements ContainerRequestFilter, ContainerResponseFilter {
    private static RequestCounter counter = null;

    /**
     * Synchronized, so concurrent first calls still get the same counter.
     */
    static synchronized RequestCounter getCounter() {
        if (counter == null)
            counter = new RequestCounter();
        return counter;
    }

    /**
     * This class provides a monitor Object that can be used to block the current thread while there are incoming requests
     */
    static class RequestCounter {
        private int requests = 0;

        void inc() {
            synchronized (this) {
                requests++;
            }
        }

        void dec() {
            synchronized (this) {
                requests--;
            }
        }

        /**
         * Returns the monitor that inc and dec lock, so a holder freezes the count.
         */
        public Object getLock() {
            return this;
        }

        public boolean isZero() {
            return requests == 0;
        }
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        // Runs before routing, so a request counts even before a resource matches it.
        getCounter().inc();
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) throws IOException {
        // Runs once per response, undoing the request filter's increment.
        getCounter().dec();
    }
}
