/*
 * Drives a fixed three-row list that summarizes friend search conditions: age range, sex and
 * location. The five values are plain strings set through the setters, and getView turns each
 * row's values into display text, falling back to the unlimited string resource where a condition
 * is empty. Setting a value changes only what the next getView call shows.
 */
package com.evnetor.friend.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;

import qc.utillibrary.StringUtil;

public class FriendConditionListAdapter extends CommonAdapter {
    private static final String TAG = FriendConditionListAdapter.class.toString();

    private String ageMin;

    private String ageMax;

    private String sex;

    private String province;

    private String city;

    public String getAgeMin() {
        return ageMin;
    }

    public void setAgeMin(String ageMin) {
        this.ageMin = ageMin;
    }

    public String getAgeMax() {
        return ageMax;
    }

    public void setAgeMax(String ageMax) {
        this.ageMax = ageMax;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public FriendConditionListAdapter(Context context) {
        super(context);
    }

    /**
     * Always three rows, one per condition, so a list never asks getView for a position that
     * reaches the default branch.
     */
    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its ViewHolder as its tag, so only a freshly inflated row
        // needs its two TextViews looked up.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_item_friend_condition, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.listview_item_friend_condition_label);
            viewHolder.content = (TextView) convertView.findViewById(R.id.listview_item_friend_condition_content);

            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        String label = "";
        String content = "";
        String unlimited = context.getResources().getString(R.string.unlimited);
        switch (position) {
            case 0: {
                label = "年龄范围";

                // Traced cases: min 20 and max 30 give "20 ~ 30"; min 20 alone gives "20 ~ "
                // followed by unlimited; max 30 alone gives unlimited then " ~ 30"; both empty
                // give just unlimited.
                if (!StringUtil.isEmpty(ageMin)) {
                    content = ageMin;
                } else {
                    content = unlimited;
                }

                if (!StringUtil.isEmpty(ageMax)) {
                    content += " ~ " + ageMax;
                } else if (!StringUtil.isEmpty(ageMin)) {
                    content += " ~ " + unlimited;
                }
            }
            break;

            case 1: {
                label = "性别";

                if (!StringUtil.isEmpty(sex)) {
                    // Any non-empty value other than "1", such as "2" or "0", shows as female.
                    if (sex.equals("1")) {
                        content += "男";
                    } else {
                        content += "女";
                    }
                } else {
                    content = unlimited;
                }
            }
            break;

            case 2: {
                label = "所在地";

                // Province and city are joined with no separator. Either one alone is shown as is,
                // and unlimited is used only when both are empty.
                if (!StringUtil.isEmpty(province)) {
                    content = province;
                }
                if (!StringUtil.isEmpty(city)) {
                    content += city;
                }

                if (StringUtil.isEmpty(content)) {
                    content = unlimited;
                }
            }
            break;

            default:
                label = "未知";
                content = "未知";
        }

        viewHolder.label.setText(label);
        viewHolder.content.setText(content);
        return convertView;
    }

    private class ViewHolder {
        TextView label;
        TextView content;
    }
}
