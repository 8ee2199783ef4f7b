/*
 * A stand-in for the install observer stub of Phoenix OS (the obfuscated android.content.pm.b,
 * IPackageInstallObserver with install progress), which stock Android 15 lacks. PhoenixOsHelper
 * only hands it to PackageManager.installPackage, which is found on Phoenix OS alone.
 */
package android.content.pm.b;

public abstract class a_2 {
    public abstract void packageInstalled(String packageName, int returnCode);

    public abstract void onPackageInstallProgress(String packageName, int progress);
}
