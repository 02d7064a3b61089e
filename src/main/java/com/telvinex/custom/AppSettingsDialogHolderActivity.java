/*
 * Shows a settings prompt as a dialog inside its own activity, then passes back the result of the
 * settings screen it opens. createIntent puts an AppSettingsDialog into the launch intent.
 * onCreate reads it back, keeps its intent flags and builds the dialog with this activity as the
 * click listener. A click with which -1 picks a permission screen by ROM checks and starts it with
 * request code 7534, and most branches fall back to openAppSettings when the start throws. A click
 * with which -2 cancels. onActivityResult then forwards the returned result and finishes, and
 * onDestroy dismisses the dialog if it is still showing.
 */
package com.telvinex.custom;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import app.lib.common.AppSettingsDialog;
import d.b.k.g;
import d.b.k.h;
import util.system.rom.check.RomChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppSettingsDialogHolderActivity extends h implements DialogInterface.OnClickListener {
    /**
     * Intent flags copied from the AppSettingsDialog and applied to the app-details intent and
     * several vendor intents, so each starts with the same launch flags.
     */
    public int flags;
    /**
     * Set in onCreate and kept so that onDestroy can dismiss the dialog if it is still showing
     * when the activity goes away.
     */
    public g mAlertDialog;

    /**
     * Builds the explicit intent that starts this activity, with the dialog settings under the
     * extra_app_settings key; starting it for a result lets the caller get the result code that
     * onActivityResult forwards.
     */
    public static Intent createIntent(Context context, AppSettingsDialog appSettingsDialog) {
        Intent intent = new Intent(context, AppSettingsDialogHolderActivity.class);
        intent.putExtra("extra_app_settings", appSettingsDialog);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings come from the launch intent, so this activity expects to be started with an
        // intent like the one createIntent builds.
        AppSettingsDialog appSettingsDialog = AppSettingsDialog.fromIntent(getIntent(), this);
        this.flags = appSettingsDialog.intentFlags;
        int themeResId = appSettingsDialog.themeResId;
        // A themeResId of -1 means no theme was set, so the builder constructor without a theme is
        // used.
        g.a builder = themeResId != -1 ? new g.a(appSettingsDialog.context, themeResId) : new g.a(appSettingsDialog.context);
        AlertController.b alertParams = builder.a;
        alertParams.f = appSettingsDialog.title;
        alertParams.m = false;
        alertParams.h = appSettingsDialog.message;
        // Both buttons use this activity as their listener, so every click reaches onClick with
        // that button's which value.
        builder.b(appSettingsDialog.positiveButtonText, this);
        builder.a(appSettingsDialog.negativeButtonText, this);
        this.mAlertDialog = builder.b();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Dialog dialog = this.mAlertDialog;
        if (dialog != null && dialog.isShowing()) {
            this.mAlertDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so whatever result the settings screen returns,
        // including RESULT_CANCELED when the user backs out, goes to this activity's caller before
        // it closes.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE: the ROM checks below run in a fixed order and the
        // first one that matches picks the screen.
        if (which == -1) {
            if (RomChecker.isMiui()) {
                String RomVersion = null;
                BufferedReader bufferedReader = null;
                // Reads the first line printed by a getprop call for the ROM version name
                // property; if the read throws, RomVersion stays null.
                try {
                    // 读取MIUI版本名
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(Runtime.getRuntime().exec("getprop ro.miui.ui.version.name").getInputStream()), 1024);
                    String line = bufferedReader.readLine();
                    bufferedReader.close();
                    RomVersion = line;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                Integer integer = Integer.parseInt(RomVersion.replace("", ""));
                try {
                    Intent intent = new Intent();
                    if ("" == RomVersion) {
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI), 7534);
                    } else if ("" != RomVersion && "" != RomVersion) {
                        // Version numbers below 8 use the standard app-details screen: for example
                        // 7 calls openAppSettings, while 9 starts the permission editor activity.
                        if ("" != RomVersion && "" != RomVersion && integer.intValue() < 8) {
                            openAppSettings();
                        } else {
                            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                            intent.putExtra("extra_pkgname", getPackageName());
                            // Every settings launch in this method uses request code 7534, so
                            // onActivityResult handles them all the same way.
                            startActivityForResult(intent, 7534);
                        }
                    } else {
                        intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", getPackageName());
                        startActivityForResult(intent, 7534);
                    }
                } catch (Exception e2) {
                    openAppSettings();
                    e2.printStackTrace();
                }
            } else if (RomChecker.isMeizu()) {
                try {
                    Intent intent2 = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("packageName", getPackageName());
                    startActivityForResult(intent2, 7534);
                } catch (Exception e4) {
                    openAppSettings();
                    e4.printStackTrace();
                }
            } else if (RomChecker.check(new String[]{})) {
                try {
                    Intent intent3 = new Intent();
                    intent3.setFlags(this.flags);
                    intent3.putExtra("packageName", getPackageName());
                    intent3.setComponent(new ComponentName("", "com.huawei.permissionmanager.ui.MainActivity"));
                    startActivityForResult(intent3, 7534);
                } catch (Exception e5) {
                    openAppSettings();
                    e5.printStackTrace();
                }
            } else if (Build.MANUFACTURER.contains("") || Build.MANUFACTURER.contains("360")) {
                try {
                    Intent intent4 = new Intent("android.intent.action.MAIN");
                    intent4.setFlags(this.flags);
                    intent4.putExtra("packageName", getPackageName());
                    intent4.setComponent(new ComponentName("", "com.qihoo360.mobilesafe.ui.index.AppEnterActivity"));
                    startActivityForResult(intent4, 7534);
                } catch (Exception e6) {
                    openAppSettings();
                    e6.printStackTrace();
                }
            } else if (RomChecker.check(new String[]{})) {
                try {
                    Intent intent5 = new Intent();
                    intent5.setFlags(this.flags);
                    intent5.putExtra("packageName", getPackageName());
                    intent5.setComponent(new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity"));
                    startActivityForResult(intent5, 7534);
                } catch (Exception e7) {
                    openAppSettings();
                    e7.printStackTrace();
                }
            } else if (RomChecker.check(new String[]{})) {
                // Build.MODEL chooses between two activities of the same permission-manager
                // package: the first opens with tabId 1, the second uses the softPermissionDetail
                // action. Both pass the package under the lowercase key packagename, while the
                // other branches use packageName.
                if ((Build.MODEL.contains("") && !Build.MODEL.contains("")) || Build.MODEL.contains("vivo Y53L")) {
                    Intent intent6 = new Intent();
                    intent6.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity");
                    intent6.putExtra("packagename", getPackageName());
                    intent6.putExtra("tabId", "1");
                    startActivityForResult(intent6, 7534);
                } else {
                    Intent intent7 = new Intent();
                    intent7.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
                    intent7.setAction("secure.intent.action.softPermissionDetail");
                    intent7.putExtra("packagename", getPackageName());
                    startActivityForResult(intent7, 7534);
                }
            } else {
                // No ROM check matched, so the platform app-details screen is used.
                openAppSettings();
            }
        } else if (which == -2) {
            setResult(0);
            finish();
        } else {
            // Any other button value, such as the neutral button's -3, throws here.
            throw new IllegalStateException("Unknown button type: " + which);
        }
    }

    /**
     * Opens the platform details page for this package through a package: URI built with
     * Uri.fromParts. A failed start is printed and swallowed, so finish is never called and this
     * activity stays open with no result set.
     */
    public final void openAppSettings() {
        Intent intent = new Intent();
        intent.addFlags(this.flags);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        try {
            startActivityForResult(intent, 7534);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


}
