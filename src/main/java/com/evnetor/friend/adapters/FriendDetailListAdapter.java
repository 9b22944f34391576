/*
 * Lays out one Friend's profile as a fixed nine-row list. Position 0 is a header with photo, name,
 * sex and age; positions 1 and 3 are section titles; position 2 is the self-description; positions
 * 4 through 8 are label-and-value rows for purpose, marriage status, birthday, location and
 * height. getItemViewType maps each position to one of four row layouts. getView inflates the
 * layout for that type only when no recycled view is passed, then binds the friend's fields by
 * position. All text comes from the friend given to the constructor.
 */
package com.evnetor.friend.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.Friend;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import qc.utillibrary.StringUtil;

public class FriendDetailListAdapter extends CommonAdapter {
    /**
     * View 类型
     */
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    // 标题
    private static final int ITEM_VIEW_TYPE_SECTION = 1;
    // 一般信息
    private static final int ITEM_VIEW_TYPE_INFO = 3;
    // 长文本
    private static final int ITEM_VIEW_TYPE_DESCRIPTION = 2;

    /**
     * Read by every row on each getView call. The constructor stores it without a check, so it
     * must be non-null before the list is shown.
     */
    private Friend friend;

    public FriendDetailListAdapter(Context context, Friend friend) {
        super(context);
        this.friend = friend;
    }

    /**
     * The row count does not depend on the friend's data. Rows whose field is empty still appear,
     * some with the unknown text as content.
     */
    @Override
    public int getCount() {
        return 9;
    }

    /**
     * Position 0 maps to header, 1 and 3 to section, and 2 to description. Every other position
     * falls through to info; for example, position 6 gives type 3.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = ITEM_VIEW_TYPE_INFO;
        switch (position) {
            case 0:
                viewType = ITEM_VIEW_TYPE_HEADER;
                break;

            case 1:
            case 3:
                viewType = ITEM_VIEW_TYPE_SECTION;
                break;

            case 2:
                viewType = ITEM_VIEW_TYPE_DESCRIPTION;
                break;

            default:
                break;
        }
        return viewType;
    }

    /**
     * There are four types, valued 0 to 3. ListView requires each value returned by
     * getItemViewType to be below this count, so the count must grow if a type with a higher value
     * is added.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is computed once, so inflation and binding below pick the same layout and
        // holder class for this position.
        int viewType = getItemViewType(position);
        // ListView hands back only a view of the same type for recycling, so a non-null
        // convertView already holds the holder class that the bind switch casts its tag to.
        if (convertView == null) {
            switch (viewType) {
                case ITEM_VIEW_TYPE_HEADER: {
                    convertView = layoutInflater.inflate(R.layout.listview_item_friend_detail_header, parent, false);
                    HeaderViewHolder headerViewHolder = new HeaderViewHolder();
                    headerViewHolder.photo = (CircleImageView) convertView.findViewById(R.id.listview_item_friend_detail_header_photo);
                    headerViewHolder.name = (TextView) convertView.findViewById(R.id.listview_item_friend_detail_header_name);
                    headerViewHolder.sex = (TextView) convertView.findViewById(R.id.listview_item_friend_detail_header_sex);
                    headerViewHolder.age = (TextView) convertView.findViewById(R.id.listview_item_friend_detail_header_age);
                    convertView.setTag(headerViewHolder);
                }
                break;

                case ITEM_VIEW_TYPE_SECTION: {
                    convertView = layoutInflater.inflate(R.layout.listview_section_friend_detail, parent, false);
                    SectionViewHolder sectionViewHolder = new SectionViewHolder();
                    sectionViewHolder.title = (TextView) convertView.findViewById(R.id.listview_section_friend_detail_title);
                    convertView.setTag(sectionViewHolder);
                }
                break;

                case ITEM_VIEW_TYPE_DESCRIPTION: {
                    convertView = layoutInflater.inflate(R.layout.listview_item_friend_detail_description, parent, false);
                    DescriptionViewHolder descriptionViewHolder = new DescriptionViewHolder();
                    descriptionViewHolder.description = (TextView) convertView.findViewById(R.id.listview_item_friend_detail_description);
                    convertView.setTag(descriptionViewHolder);
                }
                break;

                default: {
                    convertView = layoutInflater.inflate(R.layout.listview_item_friend_detail_info, parent, false);
                    InfoViewHolder infoViewHolder = new InfoViewHolder();
                    infoViewHolder.label = (TextView) convertView.findViewById(R.id.listview_item_friend_detail_info_label);
                    infoViewHolder.content = (TextView) convertView.findViewById(R.id.listview_item_friend_detail_info_content);
                    convertView.setTag(infoViewHolder);
                }
                break;
            }
        }

        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER: {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) convertView.getTag();
                // The photo is loaded through the shared ImageLoader with the app's list photo
                // options, the same as in the friend list rows.
                ImageLoader.getInstance().displayImage(friend.getPhoto(), headerViewHolder.photo, MainApplication.LIST_PHOTO_OPTION);
                // An empty nickname falls back to the user name, as in the friend list rows.
                String name = friend.getNickName();
                if (StringUtil.isEmpty(name)) {
                    name = friend.getUserName();
                }
                headerViewHolder.name.setText(name);
                headerViewHolder.sex.setText(friend.getSexString());
                headerViewHolder.age.setText(friend.getAge() + "岁");
            }
            break;

            case ITEM_VIEW_TYPE_SECTION: {
                SectionViewHolder sectionViewHolder = (SectionViewHolder) convertView.getTag();
                // Only positions 1 and 3 map to the section type, so the default branch, which
                // would leave the title empty, is not reached.
                String sectionTitle = "";
                switch (position) {
                    case 1:
                        sectionTitle = "自我介绍";
                        break;

                    case 3:
                        sectionTitle = "基本资料";
                        break;

                    default:
                        break;
                }
                sectionViewHolder.title.setText(sectionTitle);
            }
            break;

            case ITEM_VIEW_TYPE_DESCRIPTION: {
                DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder) convertView.getTag();
                descriptionViewHolder.description.setText(friend.getDescription());
            }
            break;

            default: {
                InfoViewHolder infoViewHolder = (InfoViewHolder) convertView.getTag();
                String label = "";
                String content = "";
                // Positions 4 and 5 show the getter values unchanged, with no unknown fallback,
                // unlike birthday, location and height below.
                switch (position) {
                    case 4:
                        label = "交友目的";
                        content = friend.getLookingFor();
                        break;

                    case 5:
                        label = "婚姻状况";
                        content = friend.getMarriageStatus();
                        break;

                    case 6:
                        label = "生日";
                        // Each date part is skipped when it is empty or "0". For example, year
                        // 1990, month 0 and day 5 give 1990年5日, and if all three are skipped the
                        // text is 未知.
                        if (!StringUtil.isEmpty(friend.getBirthYear()) && !"0".equals(friend.getBirthYear())) {
                            content += friend.getBirthYear() + "年";
                        }
                        if (!StringUtil.isEmpty(friend.getBirthMonth()) && !"0".equals(friend.getBirthMonth())) {
                            content += friend.getBirthMonth() + "月";
                        }
                        if (!StringUtil.isEmpty(friend.getBirthDay()) && !"0".equals(friend.getBirthDay())) {
                            content += friend.getBirthDay() + "日";
                        }
                        if (StringUtil.isEmpty(content)) {
                            content = "未知";
                        }
                        break;

                    case 7:
                        label = "所在地";
                        // Province, city and district are joined without separators, leaving out
                        // empty ones. The unknown text appears only when all three are empty.
                        if (!StringUtil.isEmpty(friend.getProvince())) {
                            content += friend.getProvince();
                        }
                        if (!StringUtil.isEmpty(friend.getCity())) {
                            content += friend.getCity();
                        }
                        if (!StringUtil.isEmpty(friend.getDistrict())) {
                            content += friend.getDistrict();
                        }
                        if (StringUtil.isEmpty(content)) {
                            content = "未知";
                        }
                        break;

                    case 8:
                        label = "身高";
                        // An empty or "0" height gives the unknown text; "170" gives 170cm.
                        if (!StringUtil.isEmpty(friend.getHeight()) && !"0".equals(friend.getHeight())) {
                            content = friend.getHeight() + "cm";
                        } else {
                            content = "未知";
                        }
                        break;

                    case 9:
                        label = "";
                        content = "";
                        break;

                    case 10:
                        label = "";
                        content = "";
                        break;

                    default:
                        break;
                }
                // Label and content are set on every bind, so a recycled info row never keeps text
                // from another position.
                infoViewHolder.label.setText(label);
                infoViewHolder.content.setText(content);
            }
            break;
        }
        return convertView;
    }

    private class HeaderViewHolder {
        CircleImageView photo;
        TextView name;
        TextView sex;
        TextView age;
    }

    private class SectionViewHolder {
        TextView title;
    }

    private class DescriptionViewHolder {
        TextView description;
    }

    private class InfoViewHolder {
        TextView label;
        TextView content;
    }
}
