/*
 * Holds the fields of a DIAL application description, copied once from a parameters object, and
 * returns them through the getters of the lazily startable description interface. Subclasses use
 * the protected context, start and stop actions and target package to launch or stop the
 * application.
 */
package com.amazon.whisperlink.platform;

import android.content.Context;

import com.amazon.whisperlink.internal.LazyStartableDialApplicationDescription;

/**
 * Class representing the Application description defined in the DIAL Spec.
 */
public abstract class AbstractDialApplicationDescription implements LazyStartableDialApplicationDescription {
    protected static final String TAG = "DialApplicationDescription";
    protected final Context baseContext;
    protected final String startAction;
    protected final String stopAction;
    private final String dialId;
    private final String info;
    /**
     * Public and not final, so unlike the other fields it can be replaced after construction;
     * getAuthorizedDomain returns whatever it holds at call time.
     */
    public String authorizedDomain;
    protected final String targetPackage;
    public static final String HISTORY_PACKAGE_EXTRA_PARAMETER = "com.amazon.extra.DIAL_PACKAGE";
    public static final String LAUNCH_INTENT_EXTRA_PARAMETER = "com.amazon.extra.DIAL_PARAM";

    public AbstractDialApplicationDescription(DialApplicationDescriptionParameters parameters) {
        this.startAction = parameters.startAction;
        this.stopAction = parameters.stopAction;
        this.dialId = parameters.dialId;
        this.info = parameters.info;
        this.authorizedDomain = parameters.authorizedDomain;
        this.baseContext = parameters.baseContext;
        this.targetPackage = parameters.targetPackage;
    }

    @Override
    public String getApplicationId() {
        // The application id is the target package, not the DIAL id that getId returns.
        return this.targetPackage;
    }

    @Override
    public String getId() {
        return this.dialId;
    }

    @Override
    public String getOptionalStatusInfo() {
        return this.info;
    }

    @Override
    public String getAuthorizedDomain() {
        return this.authorizedDomain;
    }
}
