/*
 * Lets the user edit a stored name: the field is pre-filled from StorageHelper, limited to ten
 * characters with emoji blocked, and saved only when its trimmed text is not empty, after which
 * the screen goes back. A delete icon empties the field and is hidden while the field is empty.
 */
package com.norvidor.ble.fastcon.light.ui.me;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EFilterUtil;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

public class MeEditUserNameActivity extends ETitleActivity {
    private TextView  mTvReset;
    private EditText  mTvName;
    private ImageView mIvDel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.common_change_name);
        initView();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {

        mTvName = findViewById(R.id.tv_name);
        mIvDel = findViewById(R.id.iv_del);
        mTvReset = findViewById(R.id.tv_reset);

        mTvName.setText(StorageHelper.readUserName());
        // LengthFilter caps the text at 10 characters, and the second filter, from EFilterUtil,
        // rejects emoji input.
        mTvName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10),EFilterUtil.getInputFilterProhibitEmoji()});
        mTvReset.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Whitespace-only input counts as empty and only shows a toast; the value saved
                // below is the untrimmed text, so any leading or trailing spaces are kept.
                if (TextUtils.isEmpty(mTvName.getText().toString().trim())) {
                    EToastUtils.show(getString(R.string.toast_name_null));
                    return;
                }
                StorageHelper.saveCurrentFamilyGlobal(mTvName.getText().toString());
                back();

            }
        });
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_me_edit_user_name;
    }

    @Override
    protected void setListener() {
        mTvName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the icon's space in the layout while hiding it.
                mIvDel.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        mIvDel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Setting null empties the field, which fires afterTextChanged above and so hides
                // this icon.
                mTvName.setText(null);
            }
        });
    }


}
