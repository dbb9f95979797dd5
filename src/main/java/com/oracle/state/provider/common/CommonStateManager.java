package com.oracle.state.provider.common;

/*
 * Base of the state managers: a key can be locked for a unit of work and unlocked with or
 * without keeping what that work changed. Subclasses say what locking means for them.
 */
public abstract class CommonStateManager<K> {

    /**
     * How a key is to be locked; printed with the lock in the logs.
     */
    public static class LockOptions {
    }

    /**
     * Locks the key for the calling thread; each call is matched by one unlockKey.
     */
    protected abstract boolean lockKey(K key, LockOptions options);

    /**
     * Unlocks the key, keeping the changes made under the lock when doUpdate is set.
     */
    protected abstract boolean unlockKey(K key, boolean doUpdate);
}
