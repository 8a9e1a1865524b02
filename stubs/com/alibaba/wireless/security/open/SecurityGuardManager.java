// Stand-in for the container host: the security component; its token is a digest of the app's package and the arguments.
package com.alibaba.wireless.security.open;

import android.content.Context;

import com.alibaba.wireless.security.open.securitybody.ISecurityBodyComponent;

import java.security.MessageDigest;
import java.util.HashMap;

public class SecurityGuardManager {
    /**
     * The code of a SecException when there is no context to bind the token to.
     */
    public static final int ERROR_NO_CONTEXT = 1001;
    /**
     * The code of a SecException for an interface this component does not offer.
     */
    public static final int ERROR_NO_INTERFACE = 1002;

    private final Context context;

    private SecurityGuardManager(Context context) {
        this.context = context;
    }

    public static SecurityGuardManager getInstance(Context context) {
        return new SecurityGuardManager(context);
    }

    public <T> T getInterface(Class<T> clazz) throws SecException {
        if (context == null) {
            throw new SecException("security component has no context", ERROR_NO_CONTEXT);
        }
        if (clazz != ISecurityBodyComponent.class) {
            throw new SecException("no security interface " + clazz, ERROR_NO_INTERFACE);
        }
        return clazz.cast(new ISecurityBodyComponent() {
            @Override
            public String getSecurityBodyDataEx(String a, String b, String c, HashMap<String, String> d, int level, int e)
                    throws SecException {
                String input = context.getPackageName() + "|" + a + "|" + b + "|" + c + "|" + d + "|" + level + "|" + e;
                try {
                    StringBuilder token = new StringBuilder(level + ":");
                    for (byte part : MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"))) {
                        token.append(String.format("%02x", part));
                    }
                    return token.toString();
                } catch (Exception ex) {
                    throw new SecException(ex.toString(), ERROR_NO_INTERFACE);
                }
            }
        });
    }
}
