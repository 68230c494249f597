package com.talnelix.module;

/**
 * What a scene runs: a downloaded package ({@link Standard}) or an experience reached through a
 * code or link ({@link Zapcode}).
 */
public abstract class Module {

    /**
     * How the experience was asked for.
     */
    public enum LaunchMethod {
        ExternalLink
    }
}
