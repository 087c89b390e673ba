package csdk.v2.runner.core;

import csdk.v2.api.core.IContext;

/**
 * Base class for all CSDK context implementations.
 */
public class AbstractContext implements IContext {

    /**
     * A context starts inactive until onContextActivate is called.
     */
    private boolean active = false;

    /**
     * @see csdk.v2.api.core.IContext#onContextActivate()
     */
    @Override
    public final void onContextActivate() {
        try {
            contextActivated();
        } finally {
            // Set in finally, so the context counts as active even when contextActivated throws.
            // The exception still propagates to the caller.
            this.active = true;
        }
    }

    /**
     * @see csdk.v2.api.core.IContext#isActive()
     */
    @Override
    public final boolean isActive() {
        return this.active;
    }

    /**
     * @see csdk.v2.api.core.IContext#onContextDeactivate()
     */
    @Override
    public final void onContextDeactivate() {
        try {
            contextDeactivated();
        } finally {
            // Likewise cleared even when contextDeactivated throws, so a failed deactivation still
            // reports inactive.
            this.active = false;
        }
    }

    /**
     * Callback executed when the context is about to be activated.
     */
    protected void contextActivated() {
        // Do nothing
    }

    /**
     * Callback executed when the context is about to be deactivated.
     */
    protected void contextDeactivated() {
        // Do nothing
    }

}
