/*
 * Admin screen that reads the restore package name from a string resource and migrates settings by
 * returning each value unchanged.
 */
package com.torbetia.alexandrov.app.activities;

import com.torbetia.alexandrov.library.activities.AdminActivity;

public class AppAdminActivity extends AdminActivity {
    @Override
    public String getRestoreAppPackageName() {
        return getString(com.torbetia.alexandrov.app.R.string.restore_package_name);
    }

    @Override
    public Object migrateSetting(String key, Object value) {
        return value;
    }
}
