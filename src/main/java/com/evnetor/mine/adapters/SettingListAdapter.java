/*
 * Shows a fixed settings list of eight rows: section headers, three switch rows and three text
 * rows, built by the constructor from parallel type and label arrays. getView picks one of three
 * layouts by row type and binds it. Switch rows read their state from the hosting BaseActivity's
 * SharedPreferences under "notification", "notificationSound" and "notificationVibrator",
 * defaulting to true. Toggling a switch commits the new value, refreshes the whole list so the
 * descriptions follow, and for sound and vibration also passes the value to IMUtil. The context
 * must be a BaseActivity, since every preference access casts it.
 */
package com.evnetor.mine.adapters;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.common.CommonAdapter;
import com.evnetor.im.IMUtil;

import qc.utillibrary.SystemInfoUtil;

public class SettingListAdapter extends CommonAdapter {

    private static final String TAG = SettingListAdapter.class.toString();

    private enum SETTING_LIST_ITEM_TYPE {
        TYPE_SECTION,
        TYPE_SWITCH,
        TYPE_TEXT
    }

    /**
     * Entry i pairs with settingLabelList[i]: positions 0 and 4 are sections, 1–3 switches and 5–7
     * text rows. getView matches switch rows by positions 1, 2 and 3, so reordering these arrays
     * requires changing that switch too.
     */
    private SETTING_LIST_ITEM_TYPE[] settingTypeList = {
            SETTING_LIST_ITEM_TYPE.TYPE_SECTION,
            SETTING_LIST_ITEM_TYPE.TYPE_SWITCH,
            SETTING_LIST_ITEM_TYPE.TYPE_SWITCH,
            SETTING_LIST_ITEM_TYPE.TYPE_SWITCH,
            SETTING_LIST_ITEM_TYPE.TYPE_SECTION,
            SETTING_LIST_ITEM_TYPE.TYPE_TEXT,
            SETTING_LIST_ITEM_TYPE.TYPE_TEXT,
            SETTING_LIST_ITEM_TYPE.TYPE_TEXT
    };

    private int[] settingLabelList = {
            R.string.label_system_setting,
            R.string.label_notification,
            R.string.label_need_sound,
            R.string.label_need_vibrator,
            R.string.label_other_setting,
            R.string.label_version,
            R.string.label_feedback,
            R.string.label_about
    };

    private class SettingItem {
        private SETTING_LIST_ITEM_TYPE type;

        private int labelResId;

        public SETTING_LIST_ITEM_TYPE getType() {
            return type;
        }

        public void setType(SETTING_LIST_ITEM_TYPE type) {
            this.type = type;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public void setLabelResId(int labelResId) {
            this.labelResId = labelResId;
        }
    }

    public SettingListAdapter(Context context) {
        super(context);

        // One SettingItem per entry of settingTypeList, giving eight rows in list order.
        for(int i = 0; i < settingTypeList.length; i++) {
            SettingItem settingItem = new SettingItem();
            settingItem.setType(settingTypeList[i]);
            settingItem.setLabelResId(settingLabelList[i]);
            mData.add(settingItem);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        // A recycled convertView already has the right layout, because getViewTypeCount and
        // getItemViewType keep one recycle pool per type.
        if(convertView == null) {
            if(type == SETTING_LIST_ITEM_TYPE.TYPE_SECTION.ordinal()) {
                convertView = layoutInflater.inflate(R.layout.listview_section_setting, parent, false);

                TypeSectionViewHolder typeSectionViewHolder = new TypeSectionViewHolder();
                typeSectionViewHolder.title = (TextView)convertView.findViewById(R.id.listview_section_setting_title);
                convertView.setTag(typeSectionViewHolder);
            } else if(type == SETTING_LIST_ITEM_TYPE.TYPE_SWITCH.ordinal()) {
                convertView = layoutInflater.inflate(R.layout.listview_item_setting_type_switch, parent, false);

                TypeSwitchViewHolder typeSwitchViewHolder = new TypeSwitchViewHolder();
                typeSwitchViewHolder.label = (TextView)convertView.findViewById(R.id.listview_item_setting_label);
                typeSwitchViewHolder.desc = (TextView)convertView.findViewById(R.id.listview_item_setting_desc);
                typeSwitchViewHolder.switchCompat = (SwitchCompat)convertView.findViewById(R.id.listview_item_setting_switch);
                convertView.setTag(typeSwitchViewHolder);
            } else if(type == SETTING_LIST_ITEM_TYPE.TYPE_TEXT.ordinal()) {
                convertView = layoutInflater.inflate(R.layout.listview_item_setting_type_text, parent, false);

                TypeTextViewHolder typeTextViewHolder = new TypeTextViewHolder();
                typeTextViewHolder.label = (TextView)convertView.findViewById(R.id.listview_item_setting_label);
                typeTextViewHolder.content = (TextView)convertView.findViewById(R.id.listview_item_setting_content);
                convertView.setTag(typeTextViewHolder);
            }
        }

        SettingItem settingItem = (SettingItem)mData.get(position);

        if(type == SETTING_LIST_ITEM_TYPE.TYPE_SECTION.ordinal()) {
            TypeSectionViewHolder typeSectionViewHolder = (TypeSectionViewHolder)convertView.getTag();
            typeSectionViewHolder.title.setText(settingItem.getLabelResId());

        } else if(type == SETTING_LIST_ITEM_TYPE.TYPE_SWITCH.ordinal()) {
            TypeSwitchViewHolder typeSwitchViewHolder = (TypeSwitchViewHolder)convertView.getTag();
            typeSwitchViewHolder.label.setText(settingItem.getLabelResId());

            // Switch rows are told apart by position, not by label, so each case binds its own
            // preference key and listener.
            switch(position) {
                case 1: {

                    // The listener is replaced on each bind, so a recycled switch writes the key
                    // of the row it now shows.
                    typeSwitchViewHolder.switchCompat.setOnCheckedChangeListener(backgroundReceiveSwitchListener);
                    // getBoolean returns the default true when the key was never written, so a
                    // fresh install shows the switch on.
                    boolean isReceiveNotificationWhenBackground = ((BaseActivity)context).getSp().getBoolean("notification", true);
                    if(isReceiveNotificationWhenBackground) {
                        typeSwitchViewHolder.desc.setText("退出应用后接收消息");
                    } else {
                        typeSwitchViewHolder.desc.setText("退出应用后不接收消息");
                    }
                    typeSwitchViewHolder.switchCompat.setChecked(isReceiveNotificationWhenBackground);

                    break;
                }
                case 2: {

                    typeSwitchViewHolder.switchCompat.setOnCheckedChangeListener(needSoundSwitchListener);
                    boolean isNeedSound = ((BaseActivity)context).getSp().getBoolean("notificationSound", true);
                    if(isNeedSound) {
                        typeSwitchViewHolder.desc.setText("收到消息时响铃已开启");
                    } else {
                        typeSwitchViewHolder.desc.setText("收到消息时响铃已关闭");
                    }
                    typeSwitchViewHolder.switchCompat.setChecked(isNeedSound);

                    break;
                }
                case 3: {

                    typeSwitchViewHolder.switchCompat.setOnCheckedChangeListener(needVibratorSwitchListener);
                    boolean isNeedVibrator = ((BaseActivity)context).getSp().getBoolean("notificationVibrator", true);
                    if(isNeedVibrator) {
                        typeSwitchViewHolder.desc.setText("收到消息时振动已开启");
                    } else {
                        typeSwitchViewHolder.desc.setText("收到消息时振动已关闭");
                    }
                    typeSwitchViewHolder.switchCompat.setChecked(isNeedVibrator);

                    break;
                }
            }
        } else if(type == SETTING_LIST_ITEM_TYPE.TYPE_TEXT.ordinal()) {
            TypeTextViewHolder typeTextViewHolder = (TypeTextViewHolder)convertView.getTag();
            typeTextViewHolder.label.setText(settingItem.getLabelResId());

            // Only the version row shows the content view; the other text rows hide it, because a
            // recycled row may still have it visible from the version row.
            if(settingItem.getLabelResId() == R.string.label_version) {
                typeTextViewHolder.content.setVisibility(View.VISIBLE);
                // The version name comes from SystemInfoUtil.getVersionName for the current
                // context.
                typeTextViewHolder.content.setText("当前版本：" + SystemInfoUtil.getVersionName(context));
            } else {
                typeTextViewHolder.content.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return SETTING_LIST_ITEM_TYPE.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return ((SettingItem)mData.get(position)).getType().ordinal();
    }


    private class TypeSectionViewHolder {
        TextView title;
    }

    private class TypeSwitchViewHolder {
        TextView label;
        TextView desc;
        SwitchCompat switchCompat;
    }

    private class TypeTextViewHolder {
        TextView label;
        TextView content;
    }

    /**
     * commit() writes the preference synchronously before notifyDataSetChanged rebinds the rows,
     * so the rebound description reads the new value.
     */
    private CompoundButton.OnCheckedChangeListener backgroundReceiveSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((BaseActivity)context).getSp().edit().putBoolean("notification", isChecked).commit();
            notifyDataSetChanged();//刷新整个列表
        }
    };

    private CompoundButton.OnCheckedChangeListener needSoundSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((BaseActivity)context).getSp().edit().putBoolean("notificationSound", isChecked).commit();
            notifyDataSetChanged();//刷新整个列表
            // Besides storing the preference, the new value is passed to the IMUtil singleton.
            IMUtil.getInstance().setNeedSound(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener needVibratorSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((BaseActivity)context).getSp().edit().putBoolean("notificationVibrator", isChecked).commit();
            // The list is refreshed before the vibration setting is passed to IMUtil, the same
            // order the sound listener uses.
            notifyDataSetChanged();//刷新整个列表
            IMUtil.getInstance().setNeedVibrator(isChecked);
        }
    };
}
