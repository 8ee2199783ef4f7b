/*
 * Callback that receives the outcome of a package removal started by PhoenixOsHelper.deleteApp.
 */
package com.miterix.window;

public interface PackageDeleteObserver {
    public void onPackageDeleted( String packageName, int returnCode, String msg );
}
