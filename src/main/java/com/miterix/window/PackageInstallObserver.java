/*
 * Callback that receives the install result and progress updates from PhoenixOsHelper.installApp.
 */
package com.miterix.window;

public interface PackageInstallObserver {
    public void onPackageInstalled( String packageName, int result );

    public void onPackageInstallProgress( String packageName, int progress );
}
