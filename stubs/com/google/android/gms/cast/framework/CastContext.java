// Stand-in for the Cast SDK's framework.CastContext (D3): built, like the real one, from the manifest's OptionsProvider.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CastContext {
    static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final Context appContext;
    private final CastOptions options;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context appContext, CastOptions options) {
        this.appContext = appContext;
        this.options = options;
    }

    // one per application (a test's new application gets a new one)
    public static synchronized CastContext getSharedInstance(Context context) {
        // There is no main-thread check here, unlike the SDK's getSharedInstance.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new CastContext(appContext, loadOptions(appContext));
        }
        return instance;
    }

    private static CastOptions loadOptions(Context context) {
        String providerName = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            providerName = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (providerName == null) {
            throw new IllegalStateException("The OptionsProvider must be named in the manifest meta-data " + OPTIONS_PROVIDER);
        }
        try {
            OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
            // Only getCastOptions is called, not getAdditionalSessionProviders as in the SDK, and
            // the options then steer nothing, because this stub discovers no receivers.
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
