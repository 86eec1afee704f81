/*
 * Dialog that shows a text message in the view with id txt_msg. setContentView(int) looks that
 * view up after inflating the layout, so it must be called before setMessage, which writes through
 * the stored reference.
 */
package com.torrolin.invitationcardmaker.test;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torrolin.invitationcardmaker.R;

public class MessageDialog extends Dialog {

    private TextView messageView;

    public MessageDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setMessage(String message){
        messageView.setText(message);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        messageView = findViewById(R.id.txt_msg);
    }
}
