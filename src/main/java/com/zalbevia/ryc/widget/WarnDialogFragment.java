/*
 * Generic two-button dialog: initDialog stores the title, message, button labels and click
 * listeners, and onCreateView copies them onto the inflated dialog_warn layout. initDialog has to
 * run before the dialog is shown, because the view is built only from these fields. The listeners
 * are attached straight to the buttons and no dismiss call is made here, so closing the dialog is
 * left to them.
 */
package com.zalbevia.ryc.widget;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbevia.ryc.R;

/**
 * 提示对话框：标题、内容、取消与确定两个按钮
 */
public class WarnDialogFragment extends DialogFragment {
    private WarnClickListener cancelListener, okListener;
    private String title, okText, cancelText, message;

    /**
     * Both button listeners use this type, which declares nothing beyond View.OnClickListener.
     */
    public interface WarnClickListener extends View.OnClickListener {
    }

    public void initDialog(WarnClickListener cancelListener, WarnClickListener okListener,
                           String title, String okText, String cancelText, String message) {
        this.cancelListener = cancelListener;
        this.okListener = okListener;
        this.title = title;
        this.okText = okText;
        this.cancelText = cancelText;
        this.message = message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_warn, container, false);
        ((TextView) view.findViewById(R.id.d_warn_title_tv)).setText(title);
        ((TextView) view.findViewById(R.id.d_warn_message_tv)).setText(message);
        TextView tvCancel = view.findViewById(R.id.d_warn_cancel_tv);
        tvCancel.setText(cancelText);
        tvCancel.setOnClickListener(cancelListener);
        TextView tvOk = view.findViewById(R.id.d_warn_ok_tv);
        tvOk.setText(okText);
        tvOk.setOnClickListener(okListener);
        return view;
    }
}
