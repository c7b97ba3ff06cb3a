/*
 * Provides cross-process mutual exclusion by binding a fixed local TCP port for each lock type. A
 * successful bind means this process holds the lock, and any other process's bind on that port
 * fails until the socket is closed or the holder exits. The open sockets are kept in lockMap so
 * that unlock can close them.
 */
package org.lorvenor.splash;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class SocketLock {

    private final static ConcurrentHashMap<Integer, ServerSocket> lockMap = new ConcurrentHashMap<>();

    public static boolean lock(LockType lock) {
        try {
            // Any bind failure, including the port being held by an unrelated program, counts as
            // the lock not acquired.
            lockMap.put(lock.getPort(), new ServerSocket(lock.getPort()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void unlock(LockType lock) {
        ServerSocket socket = lockMap.get(lock.getPort());
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            lockMap.remove(lock.getPort());
        }
    }

    /**
     * Polls every 1.5 seconds by binding and immediately closing the port, returning once it is
     * free without taking the lock; it waits indefinitely if the port never frees.
     */
    public static void waitForUnlock(LockType lockType) {
        while (true) {
            try {
                ServerSocket s = new ServerSocket(lockType.getPort());
                s.close();
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(1500L);
                } catch (Exception ex) {
                }
            }
        }
    }

    public enum LockType {
        JavaUpdate(14311),
        ClientUpdate(14312),
        LauncherUpdate(14313),
        SplashUpdate(14314),
        OpenJfxUpdate(14315),
        ;

        @Getter
        private final int port;

        LockType(int port) {
            this.port = port;
        }
    }

}
