/*
 * Base type of what a scene runs. Its only member is the LaunchMethod enum, which Zapcode stores.
 */
package com.talnelix.module;

import java.io.Serializable;

/**
 * What a scene runs: a downloaded package ({@link Standard}) or an experience reached through a
 * code or link ({@link Zapcode}). Serializable so that a restored scene keeps it.
 */
public abstract class Module implements Serializable {

    /**
     * How the experience was asked for.
     */
    public enum LaunchMethod {
        ExternalLink
    }
}
