package com.zenviro.trader.data;

import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;

/**
 * What the number picker (TraderData.startNumberPicker) asks for: its title, the value limit,
 * whether it offers a clear button, and the listener that gets the chosen value (null when
 * cleared).
 */
public class NumberInputData {

    /**
     * Told of the value chosen with OK; null means the value was cleared.
     */
    public interface OnBtnClickListener {
        void onBtnOkClick(BigDecimal value);
    }

    private String mTitle = null;
    private int mTitleResId = 0;
    private ValueLimit mValueLimit = null;
    private boolean mClearEnable = true;
    private OnBtnClickListener mListener = null;

    public NumberInputData() {
    }

    public void setTitle(String title) {
        mTitle = title;
        mTitleResId = 0;
    }

    public void setTitle(int titleResId) {
        mTitleResId = titleResId;
        mTitle = null;
    }

    /**
     * The title text, a string resource in the language in use when set by id; "" when unset.
     */
    public String getTitle() {
        if (mTitle != null) {
            return mTitle;
        }
        return mTitleResId != 0 ? TraderFunc.getResString(mTitleResId) : "";
    }

    public void setValueLimit(ValueLimit valueLimit) {
        mValueLimit = valueLimit;
    }

    public ValueLimit getValueLimit() {
        return mValueLimit;
    }

    public void setClearEnable(boolean clearEnable) {
        mClearEnable = clearEnable;
    }

    public boolean isClearEnable() {
        return mClearEnable;
    }

    public void setOnListener(OnBtnClickListener listener) {
        mListener = listener;
    }

    /**
     * Hands the chosen value (null when cleared) to the listener, if any.
     */
    public void onBtnOkClick(BigDecimal value) {
        if (mListener != null) {
            mListener.onBtnOkClick(value);
        }
    }
}
