/*
 * Shows a title-less dialog that either offers a newer version or reports that the app is current,
 * depending on the fragment's arguments. onCreateView reads the hasNewVersion flag to pick the
 * texts for both modes. In the new-version mode the confirm button starts DownloadService with the
 * download URL, and both buttons dismiss the dialog. Arguments must be set before the view is
 * created, because getArguments() is used without a null check.
 */
package com.garteno.yarnstreet.update;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garteno.yarnstreet.R;

public class UpdateDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //去掉对话框标题栏
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawableResource(  
                R.color.transparent);

        View view = inflater.inflate(R.layout.dialog_update_version, container);
        //得到布局文件实例然后找到对应的布局
        final TextView tvP12UdpVerTitle = (TextView) view.findViewById(R.id.tvP12UdpVerTitle);
        final TextView tvP12UdpVerContent = (TextView) view.findViewById(R.id.tvP12UdpVerContent);
        Button btnP12UdpVerCancel = (Button) view.findViewById(R.id.btnP12UdpVerCancel);
        Button btnP12UdpVerOk = (Button) view.findViewById(R.id.btnP12UdpVerOk);
        // 是否有新的版本
        final boolean hasNewVersion = getArguments().getBoolean(Constants.HAS_NEW_VERSION,false);

        //获取参数，设置布局文件样式
        if (hasNewVersion) {
            //设置主内容
            tvP12UdpVerTitle.setText(getString(R.string.newUpdateAvailable)+getArguments().getString(Constants.APK_VERSION_NAME));
            tvP12UdpVerContent.setText(getArguments().getString(Constants.APK_UPDATE_CONTENT));
            //设置按钮文字
            btnP12UdpVerCancel.setText(getString(R.string.dialogNegativeButton));
            btnP12UdpVerOk.setText(getString(R.string.dialogPositiveButton));
        } else {
            //设置主内容
            tvP12UdpVerTitle.setText(getString(R.string.appNoNewUpdate));
            // Here the version name fills the placeholder in the format resource instead of being
            // concatenated.
            tvP12UdpVerContent.setText(getString(R.string.appCurrentIsNew, getArguments().getString(Constants.APK_VERSION_NAME)));
            //设置按钮文字
            btnP12UdpVerCancel.setText(getString(R.string.dialogCancelButton));
            btnP12UdpVerOk.setText(getString(R.string.dialogOkButton));
        }

        //按钮事件监听
        btnP12UdpVerCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }

        });

        // 确定
        btnP12UdpVerOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the new-version mode downloads; dismiss runs either way.
                if (hasNewVersion) {
                    goToDownload();
                }
                dismiss();
            }
        });
        return view;
    }

    /**
     * Sends the URL argument to DownloadService under the same key, using the application context.
     * It needs an attached activity, since getActivity() is dereferenced directly.
     */
    private void goToDownload() {
        //Starting the download service
        Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
        //传递APK下载链接
        intent.putExtra(Constants.APK_DOWNLOAD_URL, getArguments().getString(Constants.APK_DOWNLOAD_URL));
        // The toast is shown right after the start request, without waiting for any download
        // result.
        getActivity().startService(intent);
        //提示开始下载
        Toast.makeText(getContext(), getString(R.string.download_start), Toast.LENGTH_SHORT).show();
    }
}
