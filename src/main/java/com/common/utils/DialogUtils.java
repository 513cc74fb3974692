/*
 * Builds styled Android Dialogs for confirm-style prompts: one or two action buttons, an optional
 * second text line, a clickable privacy link, or a radio-button option. Each factory inflates its
 * layout and fills in only the texts that are non-null, so the layout's own defaults remain for
 * the rest. The button handlers it attaches call the caller's DialogButtonClickListener first and
 * then dismiss, and the inflated view is set as the dialog content. No method here calls show(),
 * so the caller must show the returned Dialog. Radio-button changes are reported through
 * DialogCheckBoxClickListener with the new checked state.
 */
package com.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.common.R;
import com.common.activity.PrivacyPolicyActivity;

public class DialogUtils {
    /**
     * 显示两按钮的对话框
     */
    public static Dialog get2ButtonDialog(final Context context, String titleContent, String content,
                                          String cancelButtonContent, String okButtonContent, final DialogButtonClickListener cancelClickListener, final DialogButtonClickListener okClickListener) {
        // commonTipDialogStyle supplies the dialog theme. The view is inflated without a parent
        // and is attached only when setContentView runs at the end.
        final Dialog dialog = new Dialog(context, R.style.commonTipDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_2_buttons, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        // Null texts are skipped rather than cleared, which leaves whatever the layout XML sets
        // for that view.
        if (titleContent != null) {
            tvTitle.setText(titleContent);
        }
        if (content != null) {
            tvContent.setText(content);
        }
        if (cancelButtonContent != null) {
            btnCancel.setText(cancelButtonContent);
        }
        if (okButtonContent != null) {
            btnOk.setText(okButtonContent);
        }
        // Cancel always gets a handler, so it dismisses even with a null cancelClickListener. The
        // listener runs before dismiss, while the dialog is still showing.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) {
                    cancelClickListener.onClick();
                }
                dialog.dismiss();
            }
        });
        // The OK handler is attached only when okClickListener is non-null. With null, tapping OK
        // runs no code from this class and the dialog stays open.
        if (okClickListener != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (okClickListener != null) {
                        okClickListener.onClick();
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * 显示一个按钮的对话框
     */
    public static Dialog get1ButtonDialog(final Context context, String titleContent, String content,
                                          String okButtonContent, final DialogButtonClickListener okClickListener) {
        final Dialog dialog = new Dialog(context, R.style.commonTipDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_1_button, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        if (titleContent != null) {
            tvTitle.setText(titleContent);
        }
        if (content != null) {
            tvContent.setText(content);
        }
        if (okButtonContent != null) {
            btnOk.setText(okButtonContent);
        }
        // Unlike the two-button variants, OK always gets a handler here, so it dismisses even when
        // okClickListener is null.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okClickListener != null) {
                    okClickListener.onClick();
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * 显示两按钮的对话框
     */
    public static Dialog getButton2Dialog2(final Context context, String titleContent,
                                           String content,
                                           String cancelButtonContent, String okButtonContent, final DialogButtonClickListener cancelClickListener, final DialogButtonClickListener okClickListener) {
        final Dialog dialog = new Dialog(context, R.style.commonTipDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_2_buttons, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        // The content is wrapped in a SpannableStringBuilder so that part of it can carry a
        // ClickableSpan while the rest stays plain text.
        SpannableStringBuilder textSpannable = new SpannableStringBuilder(content);
        // The span covers index 3 inclusive to 9 exclusive, which is six characters. For content
        // "abcdefghij" the link is "defghi". Content shorter than 9 characters makes setSpan throw
        // IndexOutOfBoundsException, so the link word must sit exactly in that range.
        textSpannable.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // The activity is started from the dialog's Context. The dialog is not dismissed,
                // so it is still open on return.
                Intent intent = new Intent(context, PrivacyPolicyActivity.class);
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(R.color.tx_register_hint_focus));
                ds.setUnderlineText(false);
            }
        }, 3, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        if (titleContent != null) {
            tvTitle.setText(titleContent);
        }
        if (content != null) {
            // LinkMovementMethod routes taps on the TextView to the ClickableSpan. Without it the
            // span would be drawn but would not respond.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(textSpannable);
        }
        if (cancelButtonContent != null) {
            btnCancel.setText(cancelButtonContent);
        }
        if (okButtonContent != null) {
            btnOk.setText(okButtonContent);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) {
                    cancelClickListener.onClick();
                }
                dialog.dismiss();
            }
        });
        if (okClickListener != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (okClickListener != null) {
                        okClickListener.onClick();
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * 显示两按钮的对话框
     */
    public static Dialog get3ButtonDialog(final Context context, String titleContent, String content1, String content2,
                                          String cancelButtonContent, String okButtonContent, final DialogButtonClickListener cancelClickListener, final DialogButtonClickListener okClickListener) {
        final Dialog dialog = new Dialog(context, R.style.commonTipDialogStyle);
        // Same flow as get2ButtonDialog, except that the layout has two content lines, content1
        // and content2, each filled only when non-null.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_3_buttons, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent1 = (TextView) view.findViewById(R.id.tv_content_1);
        TextView tvContent2 = (TextView) view.findViewById(R.id.tv_content_2);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        if (titleContent != null) {
            tvTitle.setText(titleContent);
        }
        if (content1 != null) {
            tvContent1.setText(content1);
        }
        if (content2 != null) {
            tvContent2.setText(content2);
        }
        if (cancelButtonContent != null) {
            btnCancel.setText(cancelButtonContent);
        }
        if (okButtonContent != null) {
            btnOk.setText(okButtonContent);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) {
                    cancelClickListener.onClick();
                }
                dialog.dismiss();
            }
        });
        if (okClickListener != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (okClickListener != null) {
                        okClickListener.onClick();
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * 显示4按钮的对话框
     */
    public static Dialog get4ButtonDialog(final Context context, String titleContent, String content,
                                          String checkBoxContent, String cancelButtonContent, String okButtonContent, boolean hideCancel,
                                          final DialogCheckBoxClickListener checkboxClickListener, final DialogButtonClickListener cancelClickListener,
                                          final DialogButtonClickListener okClickListener) {
        final Dialog dialog = new Dialog(context, R.style.commonTipDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_4_buttons, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        RadioButton cbContent = (RadioButton) view.findViewById(R.id.radio_button); // 复选框
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        if (titleContent != null) {
            tvTitle.setText(titleContent);
        }
        if (content != null) {
            tvContent.setText(content);
        }
        // A non-null checkBoxContent shows the radio button and reports each checked change. A
        // null value hides it with GONE, so it takes no space.
        if (checkBoxContent != null) {
            cbContent.setVisibility(View.VISIBLE);
            cbContent.setText(checkBoxContent);
            cbContent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The id check confirms that the event came from radio_button, the only view
                    // this listener is registered on.
                    if (buttonView.getId() == R.id.radio_button) {
                        if (checkboxClickListener != null) {
                            // Passes the new state. Tapping a RadioButton can check it but cannot
                            // uncheck it, so user taps report true.
                            checkboxClickListener.onClick(isChecked);
                        }
                    }
                }
            });
        } else {
            cbContent.setVisibility(View.GONE);
        }
        // This runs after the checkbox branch, so hideCancel sets the cancel button's visibility and
        // can still hide the radio button. When hideCancel is true, no cancel handler is
        // attached.
        if (hideCancel) {
            btnCancel.setVisibility(View.GONE);
            cbContent.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
            // Sets the same visibility the checkbox branch chose, so the radio button shows only
            // with non-null checkBoxContent.
            cbContent.setVisibility(checkBoxContent != null ? View.VISIBLE : View.GONE);
            if (cancelButtonContent != null) {
                btnCancel.setText(cancelButtonContent);
            }
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (cancelClickListener != null) {
                        cancelClickListener.onClick();
                    }
                    dialog.dismiss();
                }
            });
        }
        if (okButtonContent != null) {
            btnOk.setText(okButtonContent);
        }

        // As in get2ButtonDialog, a null okClickListener leaves OK without any handler from this
        // method.
        if (okClickListener != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (okClickListener != null) {
                        okClickListener.onClick();
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * 显示4按钮的对话框
     */
    public static Dialog get5ButtonErectDialog(final Context context, String titleContent, String content,
                                               String checkBoxContent, String cancelButtonContent, String okButtonContent,
                                               final DialogCheckBoxClickListener checkboxClickListener,
                                               final DialogButtonClickListener cancelClickListener,
                                               final DialogButtonClickListener okClickListener) {
        final Dialog dialog = new Dialog(context, R.style.commonTipDialogStyle);
        // Reuses the dialog_4_buttons layout. There is no hideCancel, and the radio button's
        // visibility is never changed here, so it stays as the layout declares.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_4_buttons, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        RadioButton cbContent = (RadioButton) view.findViewById(R.id.radio_button);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        if (titleContent != null) {
            tvTitle.setText(titleContent);
        }
        if (content != null) {
            tvContent.setText(content);
        }
        // When checkBoxContent is null, the radio button keeps its layout text and checked state
        // and gets no listener.
        if (checkBoxContent != null) {
            cbContent.setText(checkBoxContent);
            // Checked is set before the listener is registered, so this initial state is not
            // reported. Only later changes reach checkboxClickListener.
            cbContent.setChecked(true);
            cbContent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.getId() == R.id.radio_button) {
                        if (checkboxClickListener != null) {
                            checkboxClickListener.onClick(isChecked);
                        }
                    }
                }
            });
        }
        if (cancelButtonContent != null) {
            btnCancel.setText(cancelButtonContent);
        }
        if (okButtonContent != null) {
            btnOk.setText(okButtonContent);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) {
                    cancelClickListener.onClick();
                }
                dialog.dismiss();
            }
        });
        if (okClickListener != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (okClickListener != null) {
                        okClickListener.onClick();
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(view);
        return dialog;
    }


    /**
     * Callback for a button tap. Each handler in this class invokes it before dismissing the
     * dialog.
     */
    public interface DialogButtonClickListener {
        void onClick();
    }

    /**
     * Receives the radio button's checked state after each change made once the listener is
     * attached.
     */
    public interface DialogCheckBoxClickListener {
        void onClick(boolean ischeck);
    }

}
