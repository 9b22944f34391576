/*
 * Builds a registration form as a list of three text-input rows: account, password and repeated
 * password. Each row's label, hint and input type come from parallel arrays indexed by row
 * position. A TextWatcher on each row copies typed text into registerInputContentList at the same
 * position. The get*Input methods read those slots, show a Toast and return null when a check
 * fails. The constructor fills mData and the content list before any getView call, because both
 * are read by position.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;

import java.util.ArrayList;

import qc.utillibrary.StringUtil;

public class RegisterListAdapter extends CommonAdapter {

    /**
     * Ordinals serve as view type ids, so the order of constants fixes the numbers that
     * getItemViewType returns; getView builds a layout for TYPE_INPUT only.
     */
    private enum REGISTER_LIST_ITEM_TYPE {
        TYPE_SECTION,
        TYPE_INPUT,
        TYPE_MOBILE,
        TYPE_SEX
    }

    /**
     * Index i of this array, registerLabelList, registerHintList and registerInputTypeList all
     * describe row i; the constructor loops over registerLabelList.length, so the other arrays
     * must be at least that long.
     */
    private REGISTER_LIST_ITEM_TYPE[] registerTypeList = {
            REGISTER_LIST_ITEM_TYPE.TYPE_INPUT,
            REGISTER_LIST_ITEM_TYPE.TYPE_INPUT,
            REGISTER_LIST_ITEM_TYPE.TYPE_INPUT
    };

    private int[] registerLabelList = {
            R.string.label_account,
            R.string.label_password,
            R.string.label_re_password
    };

    private int[] registerHintList = {
            R.string.hint_account,
            R.string.hint_password,
            R.string.hint_re_password
    };

    //此列表包含每一项的输入类型(密码需隐藏)
    private int[] registerInputTypeList = {
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
    };

    /**
     * One string per row, starting empty; watchers overwrite a slot on every edit and the getters
     * read slots 0, 1 and 2.
     */
    private ArrayList<String> registerInputContentList;

    private class RegisterItem {
        private REGISTER_LIST_ITEM_TYPE type;

        private int labelResId;

        public REGISTER_LIST_ITEM_TYPE getType() {
            return type;
        }

        public void setType(REGISTER_LIST_ITEM_TYPE type) {
            this.type = type;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public void setLabelResId(int labelResId) {
            this.labelResId = labelResId;
        }
    }

    public RegisterListAdapter(Context context) {
        super(context);

        // Replaces the base class list, so the rows are exactly the RegisterItems added below.
        mData = new ArrayList<Object>();
        registerInputContentList = new ArrayList<String>();

        for(int i = 0; i < registerLabelList.length; i++) {
            RegisterItem registerItem = new RegisterItem();
            registerItem.setType(registerTypeList[i]);
            registerItem.setLabelResId(registerLabelList[i]);
            mData.add(registerItem);

            // Adds a slot for every row so that set(position, ...) in the watcher and
            // get(position) in the getters stay in bounds.
            registerInputContentList.add(new String());
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        // Only TYPE_INPUT rows are inflated; a row of another type would reach the return with
        // convertView still null.
        if(convertView == null) {
            if(type == REGISTER_LIST_ITEM_TYPE.TYPE_INPUT.ordinal()) {
                convertView = layoutInflater.inflate(R.layout.listview_item_register_type_input, parent, false);

                TypeInputViewHolder typeInputViewHolder = new TypeInputViewHolder();
                typeInputViewHolder.label = (TextView)convertView.findViewById(R.id.listview_item_register_type_input_label);
                typeInputViewHolder.input = (EditText)convertView.findViewById(R.id.listview_item_register_type_input_edit);
                convertView.setTag(typeInputViewHolder);
            }
        }

        if(type == REGISTER_LIST_ITEM_TYPE.TYPE_INPUT.ordinal()) {
            assert convertView != null;
            TypeInputViewHolder typeInputViewHolder = (TypeInputViewHolder)convertView.getTag();
            typeInputViewHolder.label.setText(registerLabelList[position]);
            typeInputViewHolder.input.setHint(registerHintList[position]);
            typeInputViewHolder.input.setInputType(registerInputTypeList[position]);
            // The watcher of the row's last position goes before its text is set, so a recycled
            // row shows and writes only this position's slot.
            typeInputViewHolder.input.removeTextChangedListener(typeInputViewHolder.watcher);
            typeInputViewHolder.input.setText(registerInputContentList.get(position));
            //输入框监听
            typeInputViewHolder.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The whole current text replaces the slot, so the slot always mirrors the
                    // field.
                    registerInputContentList.set(position, s.toString());
                }
            };
            typeInputViewHolder.input.addTextChangedListener(typeInputViewHolder.watcher);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Reports all four enum types, so the ListView keeps a separate recycle pool for each
        // ordinal, even though only TYPE_INPUT rows exist.
        return REGISTER_LIST_ITEM_TYPE.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a TYPE_INPUT row returns ordinal 1, which getView compares against
        // TYPE_INPUT.ordinal().
        return ((RegisterItem)mData.get(position)).getType().ordinal();
    }

    private class TypeSectionViewHolder {
        TextView title;
    }

    private class TypeInputViewHolder {
        TextView label;
        EditText input;
        TextWatcher watcher;
    }

    /**
     * Slot 0, trimmed; a blank account produces a Toast and a null return, so callers must check
     * for null.
     */
    public String getAccountInput() {
        String account = registerInputContentList.get(0).trim();
        if(StringUtil.isEmpty(account)) {
            Toast.makeText(context, "用户名不合法", Toast.LENGTH_SHORT).show();
            account = null;
        }
        return account;
    }

    public String getMobileInput() {
        // The list has no mobile row yet, so without slot 4 no mobile number was entered.
        String mobile = registerInputContentList.size() > 4 ? registerInputContentList.get(4).trim() : "";
        if(!StringUtil.isRightPhone(mobile)) {
            Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            mobile = null;
        }
        return mobile;
    }

    /**
     * Checks run in a fixed order and the first failure wins: empty password, fewer than 6
     * characters, empty repeat, then mismatch. For example, "abc12" (5 characters) fails the
     * length check even if the repeat matches.
     */
    public String getPasswordInput() {
        String password = registerInputContentList.get(1).trim();
        String rePassword = registerInputContentList.get(2).trim();
        if(StringUtil.isEmpty(password)) {
            Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
            password = null;
        } else if(password.length() < 6) {
            Toast.makeText(context, "密码必须大于6个字符", Toast.LENGTH_SHORT).show();
            password = null;
        } else if(StringUtil.isEmpty(rePassword)) {
            Toast.makeText(context, "请重复输入密码", Toast.LENGTH_SHORT).show();
            password = null;
        } else if(!password.equals(rePassword)) {
            Toast.makeText(context, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            password = null;
        }
        return password;
    }
}
