package com.common.utils.interfacesfinger;

/**
 * Fingerprint result callbacks; SimpleFingerCallback supplies empty error, help and cancel
 * defaults.
 */
public interface IFingerCallback {
    /**
     * 成功
     */
    void onSucceed();

    void onChange();

    /**
     * 失败
     */
    void onFailed();

    /**
     * 报错
     *
     * @param str 提示信息
     */
    void onError(String str);

    /**
     * 帮助
     *
     * @param str 提示信息
     */
    void onHelp(String str);

    /**
     * 取消
     */
    void onCancel();
}
