/*
 * Draws a small notification marker from two children stacked in a transparent RelativeLayout: a
 * 6dp red circle dot and a rounded count label, both hidden at first. updateCountNum shows the
 * label with the number, capped as "99+", or hides it for counts below one. showPoint shows the
 * dot only while the label is hidden.
 */
package com.evnetor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnetor.R;

import de.hdodenhof.circleimageview.CircleImageView;

import qc.utillibrary.DisplayUtil;

/**
 * 描述 : 提示标示
 */
public class Badge extends RelativeLayout {
    private static final String TAG = Badge.class.toString();
    private CircleImageView redBg;
    private TextView numTV;

    public Badge(Context context) {
        this(context, null);
    }

    public Badge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Badge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(context.getResources().getColor(R.color.transparent));

        redBg = new CircleImageView(context);
        redBg.setImageDrawable(context.getResources().getDrawable(R.color.red));
        redBg.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 6), DisplayUtil.dip2px(context, 6)));
        redBg.setVisibility(View.GONE);
        addView(redBg);

        numTV = new TextView(context);
        numTV.setTextSize(8);
        numTV.setTextColor(context.getResources().getColor(R.color.white));
        numTV.setGravity(Gravity.CENTER);
        numTV.setBackgroundResource(R.drawable.round_textview);
        numTV.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        numTV.setVisibility(View.GONE);
        addView(numTV);
    }

    /**
     * Reads the label's visibility at the moment of the call, so call it after updateCountNum; a
     * later count change does not hide a dot that is already shown.
     */
    public void showPoint(boolean isShow) {
        if (numTV.getVisibility() == View.VISIBLE) {
            redBg.setVisibility(View.GONE);
        } else {
            redBg.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Counts below one, negatives included, hide the label; otherwise, for example, 7 shows "7"
     * and 150 shows "99+".
     */
    public void updateCountNum(int num) {
        if (num < 1) {
            numTV.setVisibility(View.GONE);
        } else {
            numTV.setVisibility(View.VISIBLE);
            String numStr = String.valueOf(num);
            if (num > 99) {
                numStr = "99+";
            }
            numTV.setText(numStr);
        }
    }

    public void clearCountNum() {
        updateCountNum(0);
    }

}
