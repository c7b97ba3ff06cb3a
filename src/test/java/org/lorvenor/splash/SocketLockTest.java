/*
 * Checks that SocketLock lets only one holder take a lock type at a time: a second lock is refused
 * until unlock, and waitForUnlock blocks until another thread releases the lock.
 */
package org.lorvenor.splash;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SocketLockTest {

    private static final SocketLock.LockType LOCK = SocketLock.LockType.LauncherUpdate;

    @Test
    void heldLockIsRefusedUntilUnlocked() {
        assertTrue(SocketLock.lock(LOCK));
        try {
            assertFalse(SocketLock.lock(LOCK));
        } finally {
            SocketLock.unlock(LOCK);
        }
        assertTrue(SocketLock.lock(LOCK));
        SocketLock.unlock(LOCK);
    }

    @Test
    @Timeout(10)
    void waitForUnlockReturnsOnceTheHolderUnlocks() throws Exception {
        assertTrue(SocketLock.lock(LOCK));
        // Unlocks from another thread after one second, so waitForUnlock must wait at least that
        // long; the 10 second timeout fails the test if it never returns.
        Thread holder = new Thread(() -> {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            SocketLock.unlock(LOCK);
        });
        long start = System.currentTimeMillis();
        holder.start();
        SocketLock.waitForUnlock(LOCK);
        assertTrue(System.currentTimeMillis() - start >= 1000L);
        holder.join();
    }
}
