// Stand-in for the React Native host API (React Native cannot run on a JVM): only what the module here calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.lang.reflect.Proxy;

/**
 * The host's context: its current Activity, and the JavaScript side that JavaScript modules call into.
 */
public class ReactContext extends ContextWrapper {

    /** Receives the calls Java makes on a JavaScript module, as the JavaScript side would. */
    public interface JavaScriptSide {
        void invoke(String module, String method, Object[] args);
    }

    private Activity currentActivity;
    private JavaScriptSide javaScriptSide;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The host calls this when its Activity comes to the foreground. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void setJavaScriptSide(JavaScriptSide side) {
        javaScriptSide = side;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                (proxy, method, args) -> {
                    if (javaScriptSide != null) {
                        javaScriptSide.invoke(moduleInterface.getSimpleName(), method.getName(), args);
                    }
                    return null;
                }));
    }
}
