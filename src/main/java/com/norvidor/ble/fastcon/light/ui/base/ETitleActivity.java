/*
 * Abstract activity that puts a shared title bar above each subclass screen. onCreate inflates
 * R.layout.title_layout and finds the title bar, back button, right action and body. It then
 * adjusts them for the status bar and inflates the layout from provideLayout() into the body
 * through the overridden setContentView. Finally it calls initData(), initView() and setListener()
 * in that order. The protected setters let subclasses change the title, the right action, the back
 * icon and the bar colors, and a bar color also switches the status bar icons between dark and
 * light by luminance.
 */
package com.norvidor.ble.fastcon.light.ui.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.util.ESettings;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

/**
 * 子类布局通过 {@link #setContentView(int)} 填充到 R.layout.title_layout 的 body 中
 */
public abstract class ETitleActivity extends EBaseActivity {
    protected   FnBannerAdUtil  fnBannerAdUtil;
    /**
     * Holds the subclass layout; its top padding keeps that layout below the title bar.
     */
    private     FrameLayout     mBody;
    protected   FrameLayout     mContentLayout;
    private     ImageView       mIvBack;
    protected   LinearLayout    adpContainer;
    public      AlertDialog     dialog=null;
    private     TextView        mTvRight;
    protected   TextView        mTvTitle;
    private     RelativeLayout  mRlTitleBar;
    protected   TextView        tv_will_like;
    public      ConstraintLayout ad_root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.setContentView is needed here because the override below only inflates into mBody,
        // which is still null at this point.
        super.setContentView(R.layout.title_layout);
        findViewPrivate();
        initPrivate();
        setListenerPrivate();
        // The subclass layout is inflated before the three hooks so they can find its views.
        setContentView(provideLayout());
        initData();
        initView();
        setListener();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated views are added to mBody instead of replacing the window content; this works
        // only after findViewPrivate has set mBody.
        getLayoutInflater().inflate(layoutResID, mBody, true);
    }

    private void findViewPrivate() {
        mBody = findViewById(R.id.body);
        mContentLayout = findViewById(R.id.content_layout);
        mTvTitle = findViewById(R.id.tv_title);
        mIvBack = findViewById(R.id.iv_left);
        mTvRight = findViewById(R.id.tv_right);
        mRlTitleBar = findViewById(R.id.rl_title_bar);
    }

    private void setListenerPrivate() {
        mIvBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                back();
            }
        });
    }

    private void initPrivate() {
        // When a status bar is available, the bar grows by the status bar height and the content
        // layout stops fitting system windows, so the bar draws under the status bar instead of
        // being pushed below it.
        if (mSystemBarTintManager.isStatusBarAvailable()) {
            setTitleTopMargin(ESettings.STATUS_HEIGHT);
            setFitsSystemWindows(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0 以上的 改变状态栏字体颜色
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }


    }

    private void setTitleTopMargin(int height) {
        // Expects a fixed bar height in the layout and a single call. With a 48 px bar and a 24 px
        // status height, the bar becomes 72 px with 24 px top padding, and the body is padded by
        // 72 px.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRlTitleBar.getLayoutParams();
        params.height += height;
        mRlTitleBar.setLayoutParams(params);
        mRlTitleBar.setPadding(0, height, 0, 0);
        mBody.setPadding(0, params.height, 0, 0);
    }

    private void initStatusBar(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0 以上的 改变状态栏字体颜色
            if (ColorUtils.calculateLuminance(color) >= 0.5) {
                //绘制浅色状态栏
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                //绘制深色状态栏
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
        }

    }


    /**
     * 设置内容布局的 fitsSystemWindows
     */
    protected void setFitsSystemWindows(boolean fitsSystemWindows) {
        mContentLayout.setFitsSystemWindows(fitsSystemWindows);
    }


    @Override
    public void onBackPressed() {
        // Unlike the parent, the framework handler is not called, so back() alone decides whether
        // the activity closes.
        back();
    }


    /**
     * 全屏无标题
     */
    protected void setBodyFullScreen() {
        // Zero top padding lets the body content draw under the title bar.
        mBody.setPadding(0, 0, 0, 0);
    }

    /**
     * 初始化以下样式 以免各种修改
     *
     * @param titleTextColor 标题颜色
     * @param titleBGColor   标题背景色
     */
    protected void setStyle(@ColorInt int titleTextColor, @ColorInt Integer titleBGColor) {
        // A text color of 0 keeps the current title color. The background color goes to both the
        // title bar and the content layout; a null one leaves both unchanged.
        if (titleTextColor != 0) {
            mTvTitle.setTextColor(titleTextColor);
        }

        setTitleBackgroundColor(titleBGColor);
        if (titleBGColor != null) {
            mContentLayout.setBackgroundColor(titleBGColor);
        }

    }

    public void setTitleBackgroundColor(@ColorInt Integer color) {
        if (color != null) {
            // A null color leaves both the bar background and the status bar icons as they are.
            mRlTitleBar.setBackgroundColor(color);

            initStatusBar(color);
        }
    }

    public void setTitleBackgroundColorRes(@ColorRes Integer color) {
        if (color != null) {
            // The argument is a color resource id, resolved with getColor before it is applied to
            // the bar and to the status bar icons.
            mRlTitleBar.setBackgroundColor(getColor(color));

            initStatusBar(getColor(color));
        }
    }
    public void setStatusBarLightStyle(boolean isDarkStyle){
        // True picks black, whose low luminance clears the light flag and gives light icons; false
        // picks white and gives dark icons.
        if (isDarkStyle){
            initStatusBar(Color.BLACK);
        }else{
            initStatusBar(Color.WHITE);
        }
    }

    public void setTitle(String str) {
        // A null color keeps the current title text color.
        setTitle(str, null);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getString(resId), null);
    }

    protected void setTitle(String str, @DrawableRes int resId, OnSingleClickListener onSingleClickListener) {
        mTvTitle.setVisibility(View.VISIBLE);
        mTvTitle.setText(str);
        // A resId of 0 leaves any existing end drawable in place; the listener always replaces the
        // previous one, and null removes it.
        if (resId != 0) {
            mTvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0);
        }

        mTvTitle.setOnClickListener(onSingleClickListener);
    }

    protected void setTitle(String str, @ColorInt Integer color) {
        mTvTitle.setVisibility(View.VISIBLE);
        mTvTitle.setText(str);
        if (color != null) {
            mTvTitle.setTextColor(color);
        }
    }

    protected void setTitleClickListener(View.OnClickListener onClickListener) {
        mTvTitle.setOnClickListener(onClickListener);
    }

    protected void setBackGone() {
        mIvBack.setVisibility(View.GONE);
    }

    protected void setLeftImg(@DrawableRes int id) {
        mIvBack.setImageResource(id);
    }


    protected void setRightOnClickListener(@StringRes int resId, @ColorInt int color, View.OnClickListener onClickListener) {
        mTvRight.setVisibility(View.VISIBLE);
        mTvRight.setText(resId);
        mTvRight.setTextColor(color);
        mTvRight.setOnClickListener(onClickListener);
    }

    protected void setRightOnClickListener(String str, View.OnClickListener onClickListener) {
        mTvRight.setVisibility(View.VISIBLE);
        mTvRight.setText(str);
        mTvRight.setOnClickListener(onClickListener);
    }
    protected void setRightOnClickListener(@StringRes int resId, View.OnClickListener onClickListener) {
        mTvRight.setVisibility(View.VISIBLE);
        mTvRight.setText(resId);
        mTvRight.setOnClickListener(onClickListener);
    }
    protected void setRightImgOnClickListener(@DrawableRes int resId, View.OnClickListener onClickListener) {
        mTvRight.setVisibility(View.VISIBLE);
        // The text is cleared so only the end drawable shows.
        mTvRight.setText(null);
        mTvRight.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0);
        mTvRight.setOnClickListener(onClickListener);
    }

    protected void setRightGone() {
        // Text and listener are cleared, but a drawable set by setRightImgOnClickListener stays on
        // the view.
        mTvRight.setVisibility(View.GONE);
        mTvRight.setText(null);
        mTvRight.setOnClickListener(null);
    }


    /**
     * Each hook is called once from onCreate, in the order initData, initView, setListener, after
     * the layout from provideLayout is in the body.
     */
    protected abstract void setListener();

    /**
     * content的 layout内容
     */
    protected abstract int provideLayout();

    protected abstract void initData();

    protected abstract void initView();

}
