package com.pelredor.lib;

import java.security.Permission;

/** Turns System.exit into a SecurityException while a test runs code that would end the process. */
public class NoExit {
    public interface Body {
        void run() throws Exception;
    }

    /** Runs body; true when it tried to end the process. */
    public static boolean exits(Body body) throws Exception {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            body.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }
}
