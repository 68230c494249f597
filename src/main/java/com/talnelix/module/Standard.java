/*
 * Holds a package name and a packages directory that are fixed at construction; SceneGraph reads
 * both to describe the scene.
 */
package com.talnelix.module;

/**
 * A package played by name from a packages directory. Either may be null.
 */
public class Standard extends Module {

    private String mPackageName = null;
    private String mPackagesDirectory = null;

    public Standard(String packageName, String packagesDirectory) {
        mPackageName = packageName;
        mPackagesDirectory = packagesDirectory;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPackagesDirectory() {
        return mPackagesDirectory;
    }
}
