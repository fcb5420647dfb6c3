/*
 * Lets the user edit a scene's name. The field starts with the name of the passed RoomSceneInfo,
 * accepts at most 10 characters with emoji filtered out, and returns the trimmed, non-empty
 * result.
 */
package com.norvidor.ble.fastcon.light.ui.scene;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EFilterUtil;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

/**
 * Edits a scene name. The new name goes back to the caller as the String extra FLAG_DATA; the
 * caller stores it when the scene is saved.
 */
public class SceneEditNameActivity extends ETitleActivity {

    public static final String FLAG_DATA = "FLAG_DATA";

    private EditText      mTvName;
    private ImageView     mIvDel;
    private TextView      mTvReset;
    private TextView      mTvTip;
    private RoomSceneInfo mRoomSceneInfo;

    @Override
    protected int provideLayout() {
        // Reuses the user-name editing layout, which is why its tip view is hidden below.
        return R.layout.activity_me_edit_user_name;
    }

    @Override
    protected void initData() {
        mRoomSceneInfo = getIntent().getParcelableExtra(FLAG_DATA);
    }

    @Override
    protected void initView() {
        setTitle(R.string.common_change_name);
        mTvName = findViewById(R.id.tv_name);
        mIvDel = findViewById(R.id.iv_del);
        mTvReset = findViewById(R.id.tv_reset);
        mTvTip = findViewById(R.id.tv_tip);
        mTvTip.setVisibility(View.GONE);
        // The length filter counts chars, so text longer than 10 is cut as it is typed or pasted.
        mTvName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), EFilterUtil.getInputFilterProhibitEmoji()});
        // Without a scene, the field starts empty.
        if (mRoomSceneInfo != null) {
            mTvName.setText(mRoomSceneInfo.name);
        }
    }

    @Override
    protected void setListener() {
        mTvReset.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Trimmed first, so a name of only spaces counts as empty and is refused.
                String name = mTvName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    EToastUtils.show(getString(R.string.toast_name_null));
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(FLAG_DATA, name);
                setResult(RESULT_OK, intent);
                back();
            }
        });
        mTvName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while there is text to clear.
                mIvDel.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        mIvDel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Clearing the field fires afterTextChanged, which hides the icon again.
                mTvName.setText(null);
            }
        });
    }
}
