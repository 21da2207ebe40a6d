/*
 * Reads the installed app's version name from the package manager through AppHolder's context,
 * returning an empty string if the lookup throws NameNotFoundException.
 */
package com.alnolia.phone.update;

import android.content.pm.PackageManager;

import com.alnolia.phone.app.AppHolder;

public class AppVersion
{
    public static String getVersionName()
    {
        String versionName = "";
        try
        {
            versionName = AppHolder.getInstance().getContext().getPackageManager().getPackageInfo(
                    AppHolder.getInstance().getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
        }
        return versionName;
    }
}
