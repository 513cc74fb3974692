/*
 * Shows an install prompt for an update package that has already been downloaded and, on
 * confirmation, hands the file to the system installer. onCreate records the path from the file
 * extra on RunStatus.versionInfo and builds the dialog from the path read back from there. The
 * dialog's checkbox stores the user's choice through SpUtils.setDeletingInstallationPackage. The
 * install button calls installApk, which picks how to expose the file according to the Android
 * version.
 */
package com.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.common.R;
import com.common.config.RunStatus;
import com.common.utils.DialogUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;

import java.io.File;

public class DownloadActivity extends BaseActivity {
    private static final String TAG = DownloadActivity.class.getSimpleName();
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_status);
        setIsDialogActivity(true);
        String filePath = getIntent().getStringExtra("file");
        // The file extra must be present, because a null path reaching new File throws
        // NullPointerException.
        RunStatus.versionInfo.setInstallationPath(filePath);
        dialogUpdate(new File(RunStatus.versionInfo.getInstallationPath()));
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void dialogUpdate(File file) {
        // Three listeners are passed in order: the checkbox, a button whose handler is empty, and
        // the install button.
        dialog = DialogUtils.get5ButtonErectDialog(this, getString(R.string.apply_installation_tips), getString(R.string.apply_downloaded),
                getString(R.string.apply_installation_complete), getString(R.string.cancel),
                getString(R.string.apply_install_immediately), new DialogUtils.DialogCheckBoxClickListener() {
                    @Override
                    public void onClick(boolean isSelect) {
                        // Only the preference is written here; nothing in this activity deletes
                        // the package.
                        SpUtils.setDeletingInstallationPackage(DownloadActivity.this, isSelect);
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        MyLog.i(TAG, "去安装apk 路径：" + file.getPath());
                        installApk(file);
                        // The dialog is closed after the installer intent is sent; the activity
                        // itself is not finished here.
                        dialog.dismiss();
                    }
                });
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
        // Made non-cancelable so the prompt can be closed only through its buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void installApk(File file) {
        MyLog.e(TAG, "installApk --");
        Context context = getApplicationContext();
        // A missing file returns silently, with no message to the user.
        if (!file.exists()) {
            return;
        }
        MyLog.e(TAG, "installApk -----");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Needed because the installer is started from the application context, which has no task
        // of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            //和清单文件provider对应
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 8.0或以上
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致,参数3  共享的文件
                MyLog.e(TAG, "8.0或以上 file = " + file.getName() + " 路径：" + file.getPath());
                // The authority string must match a provider declared in the manifest.
                // getUriForFile throws IllegalArgumentException if the file is outside that
                // provider's configured paths.
                Uri apkUri = FileProvider.getUriForFile(context,
                        "com.common.hjjd.provider", file);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Grants the installer temporary read access to the content Uri; without it the
                // package cannot be opened.
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent2.setDataAndType(apkUri, "application/vnd.android.package-archive");
                context.startActivity(intent2);
            } else {
                MyLog.e(TAG, "8.0或以下 file = " + file.getName() + " 路径：" + file.getPath());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Unlike the 8.0+ branch, this authority is built from the package name plus
                // ".provider", so it must match the manifest for this branch too.
                intent.setDataAndType(FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider", file), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        } else {
            MyLog.e(TAG, "Build.VERSION_CODES.N file = " + file.getName() + " 路径：" + file.getPath());
            // Before 7.0 a plain file Uri is accepted, so no provider or permission grant is used.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }
}
