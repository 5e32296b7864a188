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
    public String authorizedDomain;
    protected final String targetPackage;
    public static final String HISTORY_PACKAGE_EXTRA_PARAMETER = "com.amazon.extra.DIAL_PACKAGE";
    public static final String LAUNCH_INTENT_EXTRA_PARAMETER = "com.amazon.extra.DIAL_PARAM";

    public AbstractDialApplicationDescription(DialApplicationDescriptionParameters dialApplicationDescriptionParameters) {
        this.startAction = dialApplicationDescriptionParameters.startAction;
        this.stopAction = dialApplicationDescriptionParameters.stopAction;
        this.dialId = dialApplicationDescriptionParameters.dialId;
        this.info = dialApplicationDescriptionParameters.info;
        this.authorizedDomain = dialApplicationDescriptionParameters.authorizedDomain;
        this.baseContext = dialApplicationDescriptionParameters.baseContext;
        this.targetPackage = dialApplicationDescriptionParameters.targetPackage;
    }

    @Override // com.amazon.whisperlink.internal.LazyStartableDialApplicationDescription
    public String getApplicationId() {
        return this.targetPackage;
    }

    @Override // com.amazon.whisperlink.internal.LazyStartableDialApplicationDescription
    public String getId() {
        return this.dialId;
    }

    @Override // com.amazon.whisperlink.internal.LazyStartableDialApplicationDescription
    public String getOptionalStatusInfo() {
        return this.info;
    }

    @Override // com.amazon.whisperlink.internal.LazyStartableDialApplicationDescription
    public String getAuthorizedDomain() {
        return this.authorizedDomain;
    }
}
