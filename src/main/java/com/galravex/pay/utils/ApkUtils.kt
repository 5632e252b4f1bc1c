package com.galravex.pay.utils

import android.content.Context
import android.content.pm.PackageManager

object ApkUtils {

    /** Whether the app with this package name is installed (it must be listed in the manifest's queries). */
    fun checkIsInstall(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
