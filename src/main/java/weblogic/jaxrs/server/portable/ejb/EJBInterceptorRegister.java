package weblogic.jaxrs.server.portable.ejb;

import weblogic.jaxrs.server.portable.util.AbstractJaxRsDeployer;

// Pairs the deployer with the EJB component provider factory of an application; added to the
// application's singletons once that factory has been loaded.
public class EJBInterceptorRegister {
	/**
	 * Takes the deployer and the EJB provider factory of one application.
	 */
	public EJBInterceptorRegister(AbstractJaxRsDeployer deployer,
			Object ejbProviderFactory) {
	}
}
