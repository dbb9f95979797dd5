package securitypolicy;

import javax.ws.rs.ext.Provider;

/**
 * Stands in for the JAX-RS provider that the security-policy manager
 * registers with every client; META-INF/jaxrs/security-client.properties names it
 * under the Provider key.
 */
@Provider
public class StubClientProvider {
}
