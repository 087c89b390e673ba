package csdk.v2.runner.core;

import csdk.v2.api.core.ICSDKEnvironment;
import csdk.v2.api.core.IContext;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * The environment an application receives: its contexts, active while it runs, and the charset.
 */
public class RunnerEnvironment implements ICSDKEnvironment {

	private final Map<Class<? extends IContext>, IContext> contexts;
	private final Charset charset;

	public RunnerEnvironment(Map<Class<? extends IContext>, IContext> contexts, Charset charset) {
		this.contexts = contexts;
		this.charset = charset;
		contexts.values().forEach(IContext::onContextActivate);
	}

	@Override
	public <T extends IContext> T getContext(Class<T> contextClass) {
		return contextClass.cast(contexts.get(contextClass));
	}

	@Override
	public Charset getCharset() {
		return charset;
	}

	/**
	 * Deactivates every context, for example so the REST context removes its resources.
	 */
	public void cleanupContexts() {
		contexts.values().forEach(IContext::onContextDeactivate);
	}
}
