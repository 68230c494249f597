/*
 * Holds a deep link and a launch method, both set once by the constructor. SceneGraph treats a
 * null link the same as an empty one.
 */
package com.talnelix.module;

/**
 * An experience reached by deep link. An empty link means none was given, so the scene scans for
 * a code.
 */
public class Zapcode extends Module {

    private String mDeepLink = "";
    private LaunchMethod mLaunchMethod = null;

    public Zapcode(String deepLink, LaunchMethod launchMethod) {
        mDeepLink = deepLink;
        mLaunchMethod = launchMethod;
    }

    public String getDeepLink() {
        return mDeepLink;
    }

    public LaunchMethod getLaunchMethod() {
        return mLaunchMethod;
    }
}
