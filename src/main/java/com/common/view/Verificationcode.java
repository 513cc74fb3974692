/*
 * A code-entry widget with one box per character, where the number of boxes comes from the
 * codeNumber attribute and defaults to 6. A single EditText takes keystrokes. Each non-empty
 * change is cleared at once, stored as the next entry in codes and shown in the box at the same
 * index. A delete key-down empties the last filled box and drops its entry. After each added entry
 * the listener gets onInput, or onSucess with the joined code once every box is filled. setCode
 * fills boxes directly without notifying the listener.
 */
package com.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证码
 */
public class Verificationcode extends RelativeLayout {
    private Context     context;
    private int         codeNumber;
    private EditText    et_code;
    private TextView    tv_code;
    private int         textColor;
    private float       textSize;
    /**
     * One string per filled box, in order; its size is the index of the next empty box.
     */
    private List<String> codes = new ArrayList();
    /**
     * Child i is box i; each child is a LinearLayout whose first child is the box's TextView, as
     * showCode, removeCode and setCode assume.
     */
    private LinearLayout ll_content;

    public Verificationcode(Context context) {
        this(context, null);
    }

    public Verificationcode(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public Verificationcode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        loadView(attrs);
    }

    private void loadView(AttributeSet attrs) {
        // Inflating with this as root attaches the layout's views directly under this
        // RelativeLayout.
        View codeView = LayoutInflater.from(context).inflate(R.layout.view_verification_code, this);
        ll_content = codeView.findViewById(R.id.ll_code_content);
        et_code = codeView.findViewById(R.id.et_code);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Verificationcode);
        textColor = attributes.getColor(R.styleable.Verificationcode_codeTextColor, getResources().getColor(R.color.white));
        codeNumber = attributes.getInt(R.styleable.Verificationcode_codeNumber, 6);
        textSize = attributes.getDimension(R.styleable.Verificationcode_codeTextSize, getResources().getDimension(R.dimen.verification_text_size));
        attributes.recycle();

        // The listeners are attached to et_code before initView gives it focus and opens the
        // keyboard.
        initEvent();
        initView();
    }


    private void initView() {
        for (int i = 0; i < codeNumber; i++) {
            // Zero width with weight 1 makes all boxes share the row width equally.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Inflated without a parent; the weighted params are applied when the box is added to
            // ll_content.
            View inflate = LayoutInflater.from(context).inflate(R.layout.view_verifation_code_item, null);
            tv_code = inflate.findViewById(R.id.tv_code);
            tv_code.setTextColor(textColor);
            tv_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv_code.setBackgroundResource(R.mipmap.number_un_input);
            ll_content.addView(inflate, layoutParams);
        }
        et_code.setFocusable(true);
        et_code.setFocusableInTouchMode(true);
        et_code.requestFocus();
        showKeyboard(et_code);
    }


    private void initEvent() {
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field re-enters this callback with empty text, which this length
                // check skips. Once all boxes are filled, further input is dropped. A
                // multi-character paste is stored as one entry and shown in one box.
                if (editable != null && editable.length() > 0) {
                    et_code.setText("");
                    if (codes.size() < codeNumber) {
                        codes.add(editable.toString());
                        showCode(editable.toString());
                    }
                }
            }
        });

        et_code.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press removes exactly one entry rather than one
                // for down and another for up.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (codes.size() > 0) {
                        if (codes.isEmpty()) {
                            return false;
                        }
                        // The box is cleared before the entry is removed because the index is
                        // taken from the current size. Returning true consumes the key, and
                        // deletion does not notify the listener.
                        removeCode(codes.size() - 1);
                        codes.remove(codes.size() - 1);
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * 显示code
     *
     * @param text
     */
    private void showCode(String text) {
        // Must run after the new entry is added; with three entries, the text goes into child 2.
        LinearLayout linearLayout = (LinearLayout) ll_content.getChildAt(codes.size() - 1);
        TextView textView = (TextView) linearLayout.getChildAt(0);
        textView.setText(text);
        textView.setBackgroundResource(R.mipmap.number_input);

        callBack();
    }

    /**
     * 清除code
     *
     * @param index
     */
    private void removeCode(int index) {
        LinearLayout linearLayout = (LinearLayout) ll_content.getChildAt(index);
        TextView textView = (TextView) linearLayout.getChildAt(0);
        textView.setText("");
        textView.setBackgroundResource(R.mipmap.number_un_input);
    }


    /**
     * Does nothing when no listener is set.
     */
    private void callBack() {
        if (onInputListener == null) {
            return;
        }
        // With the default six boxes, entries one to five trigger onInput and the sixth triggers
        // onSucess with the full code.
        if (codes.size() == codeNumber) {
            onInputListener.onSucess(getPhoneCode());
        } else {
            onInputListener.onInput();
        }
    }

    public void setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
    }

    private OnInputListener onInputListener;

    public interface OnInputListener {
        void onSucess(String code);

        void onInput();
    }

    /**
     * 获取输入的验证码
     *
     * @return
     */
    public String getPhoneCode() {
        // Concatenates entries in order; returns an empty string when nothing has been entered.
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : codes) {
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }


    /**
     * 显示键盘
     *
     * @param edittext
     */
    private void showKeyboard(EditText edittext) {
        // Requests the soft keyboard twice, first for the field and then by toggling with a forced
        // show.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(edittext, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 设置数据
     *
     * @param code
     */
    public void setCode(String code) {
        // A null code is ignored. The code must be no longer than the box count, because
        // getChildAt returns null past the last box. Boxes beyond the code's length keep whatever
        // they showed before, and the listener is not called.
        if (code == null) {
            return;
        }
        codes.clear();
        for (int i = 0; i < code.length(); i++) {
            codes.add(code.charAt(i) + "");
            LinearLayout linearLayout = (LinearLayout) ll_content.getChildAt(i);
            TextView textView = (TextView) linearLayout.getChildAt(0);
            textView.setText(code.charAt(i) + "");
            textView.setBackgroundResource(R.mipmap.number_input);
        }
    }
}
