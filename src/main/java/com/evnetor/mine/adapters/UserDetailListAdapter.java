/*
 * Builds a fixed twelve-row ListView that shows the current user's profile and lets some of its
 * fields be changed. Two parallel arrays indexed by row position give each row's view type and its
 * label string resource: getItemViewType reads the first and getCount the length of the second, so
 * both must stay the same length and in matching order. getView inflates one layout per type when
 * no recycled view is given, caches the child views in a holder through setTag, and then fills the
 * row from DUser.getCurrentUser() on every call. Spinner rows report the chosen value through the
 * OnUpdateActionListener passed to the constructor, while text, image and section rows only
 * display data.
 */
package com.evnetor.mine.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.DUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import qc.utillibrary.DisplayUtil;
import qc.utillibrary.StringUtil;

public class UserDetailListAdapter extends CommonAdapter {

    private static final String TAG = UserDetailListAdapter.class.toString();
    /**
     * View type of each row by position, stored as enum ordinals so getItemViewType can return
     * them directly; positions 0 and 3 are section headers and the rest are field rows.
     */
    private int[] userDetailTypeList = {
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_SECTION.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT_IMMUTABLE.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_IMAGE.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_SECTION.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_SPINNER.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_SPINNER.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_SPINNER.ordinal(),
            USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT_MULTI_LINE.ordinal()
    };
    /**
     * Label string resource for each row, at the same index as its type above; the length of this
     * array is the row count, so a new row needs an entry here, one in the type array and a case
     * in the position switches of getView.
     */
    private int[] userDetailLabelList = {
            R.string.label_base_info,
            R.string.label_account,
            R.string.label_photo,
            R.string.label_request_info,
            R.string.label_nick_name,
            R.string.label_mobile,
            R.string.label_sex,
            R.string.label_birthday,
            R.string.label_area,
            R.string.label_marriage,
            R.string.label_looking_for,
            R.string.label_description
    };
    /**
     * May be null; each spinner callback checks for null before calling it.
     */
    private OnUpdateActionListener listener;

    public UserDetailListAdapter(Context context, OnUpdateActionListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return userDetailLabelList.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no backing item objects, because getView reads its values straight from the
        // current user, so this always returns null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, since the row set is fixed.
        return position;
    }

    /**
     * Holder classes cache the child views found once at inflation, so rebinding a recycled row
     * skips findViewById; TextViewHolder serves the immutable, editable and multi-line text
     * layouts.
     */
    private class SectionHeaderViewHolder {
        TextView title;
    }

    private class ImageViewHolder {
        CircleImageView photo;
    }

    private class TextViewHolder {
        TextView label;
        TextView content;
    }

    private class SpinnerViewHolder {
        TextView label;
        Spinner spinner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The type picks both the layout to inflate and the way the row is filled; ListView hands
        // back only a convertView built for the same type, so the getTag casts below match the
        // holder stored here.
        int type = getItemViewType(position);

        if (convertView == null) {
            if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_SECTION.ordinal() == type) {
                convertView = layoutInflater.inflate(R.layout.listview_section_user_detail, parent, false);
                SectionHeaderViewHolder sectionHeaderViewHolder = new SectionHeaderViewHolder();
                sectionHeaderViewHolder.title = (TextView)convertView.findViewById(R.id.listview_section_user_detail_title);
                convertView.setTag(sectionHeaderViewHolder);
            } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT_IMMUTABLE.ordinal() == type) {
                convertView = layoutInflater.inflate(R.layout.listview_item_user_detail_type_text_immutable, parent, false);
                TextViewHolder textViewHolder = new TextViewHolder();
                textViewHolder.label = (TextView)convertView.findViewById(R.id.listview_item_user_detail_label);
                textViewHolder.content = (TextView)convertView.findViewById(R.id.listview_item_user_detail_content);
                convertView.setTag(textViewHolder);
            } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_IMAGE.ordinal() == type) {
                convertView = layoutInflater.inflate(R.layout.listview_item_user_detail_type_image, parent, false);
                ImageViewHolder imageViewHolder = new ImageViewHolder();
                imageViewHolder.photo = (CircleImageView)convertView.findViewById(R.id.listview_item_user_detail_photo);
                convertView.setTag(imageViewHolder);
            } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT.ordinal() == type) {
                convertView = layoutInflater.inflate(R.layout.listview_item_user_detail_type_text, parent, false);
                TextViewHolder textViewHolder = new TextViewHolder();
                textViewHolder.label = (TextView)convertView.findViewById(R.id.listview_item_user_detail_label);
                textViewHolder.content = (TextView)convertView.findViewById(R.id.listview_item_user_detail_content);
                convertView.setTag(textViewHolder);
            } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_SPINNER.ordinal() == type) {
                convertView = layoutInflater.inflate(R.layout.listview_item_user_detail_type_spinner, parent, false);
                SpinnerViewHolder spinnerViewHolder = new SpinnerViewHolder();
                spinnerViewHolder.label = (TextView) convertView.findViewById(R.id.listview_item_user_detail_label);
                spinnerViewHolder.spinner = (Spinner)convertView.findViewById(R.id.listview_item_user_detail_spinner);

                // Spinner width is set to 20% of the screen width, e.g. 1080 px gives 216 px; this
                // cast requires the spinner's parent in that layout to be a RelativeLayout, and
                // the Activity cast below requires the adapter to be built with an Activity
                // context.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)spinnerViewHolder.spinner.getLayoutParams();
                layoutParams.width = (int)(DisplayUtil.getScreenWidth((Activity)context) * 0.2);
                spinnerViewHolder.spinner.setLayoutParams(layoutParams);

                convertView.setTag(spinnerViewHolder);
            } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT_MULTI_LINE.ordinal() == type) {
                convertView = layoutInflater.inflate(R.layout.listview_item_user_detail_type_text_multi_line, parent, false);
                TextViewHolder textViewHolder = new TextViewHolder();
                textViewHolder.label = (TextView)convertView.findViewById(R.id.listview_item_user_detail_label);
                textViewHolder.content = (TextView)convertView.findViewById(R.id.listview_item_user_detail_content);
                convertView.setTag(textViewHolder);
            } else {
                // Plain untagged view for a type outside the enum; the type array holds only
                // handled ordinals, so the fill code below never reads a tag from it.
                convertView = new View(context);
            }
        }

        // Read on every bind, so each rebind of a row shows the user's latest values.
        DUser user = DUser.getCurrentUser();

        if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_SECTION.ordinal() == type) {
            SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder)convertView.getTag();
            sectionHeaderViewHolder.title.setText(userDetailLabelList[position]);
        } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT_IMMUTABLE.ordinal() == type) {
            TextViewHolder textViewHolder = (TextViewHolder)convertView.getTag();
            textViewHolder.label.setText(userDetailLabelList[position]);
            // Only position 1, the account name, uses the immutable layout; the default clears the
            // text so a recycled view does not keep a previous row's content.
            switch (position) {
                case 1:
                    textViewHolder.content.setText(user.getUserName());
                    break;
                default:
                    textViewHolder.content.setText("");
                    break;
            }
        } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_IMAGE.ordinal() == type) {
            ImageViewHolder imageViewHolder = (ImageViewHolder)convertView.getTag();
            // The same default drawable is shown while loading, for an empty URI and on failure;
            // memory and disk caching keep rebinding the row from fetching the photo again.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon_user_default)
                    .showImageForEmptyUri(R.drawable.icon_user_default)
                    .showImageOnFail(R.drawable.icon_user_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoader.getInstance().displayImage(user.getPhoto(), imageViewHolder.photo, options);
        } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT.ordinal() == type) {
            TextViewHolder textViewHolder = (TextViewHolder)convertView.getTag();
            textViewHolder.label.setText(userDetailLabelList[position]);
            switch (position) {
                case 4:
                    textViewHolder.content.setText(user.getNickName());
                    break;
                case 5:
                    textViewHolder.content.setText(user.getMobile());
                    break;
                case 7:
                    // Birthday text is built from the parts that are neither empty nor "0", each
                    // with its year, month or day suffix; e.g. year "1990", month "0" and day "5"
                    // give "1990年5日", and if every part is skipped the text falls back to
                    // DUser.UNKNOWN.
                    String birth = "";
                    if (!StringUtil.isEmpty(user.getBirthYear()) && !"0".equals(user.getBirthYear())) {
                        birth += user.getBirthYear() + "年";
                    }
                    if (!StringUtil.isEmpty(user.getBirthMonth()) && !"0".equals(user.getBirthMonth())) {
                        birth += user.getBirthMonth() + "月";
                    }
                    if (!StringUtil.isEmpty(user.getBirthDay()) && !"0".equals(user.getBirthDay())) {
                        birth += user.getBirthDay() + "日";
                    }
                    if (StringUtil.isEmpty(birth)) {
                        birth = DUser.UNKNOWN;
                    }
                    textViewHolder.content.setText(birth);
                    break;
                case 8:
                    // Province and city are joined without a separator, skipping either one that
                    // is empty or equal to DUser.UNKNOWN; if both are skipped the row shows
                    // DUser.UNKNOWN itself.
                    String area = "";
                    if (!StringUtil.isEmpty(user.getProvince()) && !user.getProvince().equals(DUser.UNKNOWN)) {
                        area += user.getProvince();
                    }
                    if (!StringUtil.isEmpty(user.getCity()) && !user.getCity().equals(DUser.UNKNOWN)) {
                        area += user.getCity();
                    }
                    if (StringUtil.isEmpty(area)) {
                        area = DUser.UNKNOWN;
                    }
                    textViewHolder.content.setText(area);
                    break;
                case 11:
                    textViewHolder.content.setText(user.getDescription());
                    break;
                default:
                    textViewHolder.content.setText("");
                    break;
            }
        } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_SPINNER.ordinal() == type) {
            SpinnerViewHolder spinnerViewHolder = (SpinnerViewHolder)convertView.getTag();
            spinnerViewHolder.label.setText(userDetailLabelList[position]);
            // Detached first so a listener left by an earlier binding of this recycled spinner is
            // not called while its adapter and selection are replaced for this row.
            spinnerViewHolder.spinner.setOnItemSelectedListener(null);
            switch (position) {
                case 6:
                    spinnerViewHolder.spinner.setAdapter(new SexSpinnerAdapter(context));
                    // The stored sex string is used directly as the spinner index, so it must
                    // parse as an int within the SexSpinnerAdapter entries; e.g. "1" selects entry
                    // 1, and a non-numeric value makes parseInt throw NumberFormatException.
                    spinnerViewHolder.spinner.setSelection(
                            Integer.parseInt(user.getSex()),
                            false);
                    spinnerViewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (listener != null) {
                                listener.onUpdateSex(String.valueOf(position));
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    break;
                case 9:
                    spinnerViewHolder.spinner.setAdapter(new MarriageStatusSpinnerAdapter(context));
                    // Linear search for the entry equal to the stored marriage status; if none
                    // matches, the spinner keeps the adapter's default selection, and a null
                    // status makes equals throw.
                    for (int i = 0; i < MarriageStatusSpinnerAdapter.MARRIAGE_STATUS_LIST.length; ++i) {
                        if (user.getMarriageStatus().equals(MarriageStatusSpinnerAdapter.MARRIAGE_STATUS_LIST[i])) {
                            spinnerViewHolder.spinner.setSelection(i, false);
                            break;
                        }
                    }
                    spinnerViewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (listener != null) {
                                // Maps the entry index back to its value, which assumes
                                // MarriageStatusSpinnerAdapter lists its entries in the order of
                                // MARRIAGE_STATUS_LIST.
                                listener.onUpdateMarriageStatus(MarriageStatusSpinnerAdapter.MARRIAGE_STATUS_LIST[position]);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    break;
                case 10:
                    spinnerViewHolder.spinner.setAdapter(new LookingForSpinnerAdapter(context));
                    for (int i = 0; i < LookingForSpinnerAdapter.LOOKING_FOR_LIST.length; ++i) {
                        // Same lookup as for marriage status: the first value in LOOKING_FOR_LIST
                        // equal to the stored one becomes the selection, and no match leaves the
                        // adapter's default.
                        if (user.getLookingFor().equals(LookingForSpinnerAdapter.LOOKING_FOR_LIST[i])) {
                            spinnerViewHolder.spinner.setSelection(i, false);
                            break;
                        }
                    }
                    spinnerViewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (listener != null) {
                                // Index-to-value mapping that depends on LookingForSpinnerAdapter
                                // showing LOOKING_FOR_LIST in the same order.
                                listener.onUpdateLookingFor(LookingForSpinnerAdapter.LOOKING_FOR_LIST[position]);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    break;
            }
        } else if (USER_DETAIL_LIST_ITEM_TYPE.TYPE_TEXT_MULTI_LINE.ordinal() == type) {
            TextViewHolder textViewHolder = (TextViewHolder)convertView.getTag();
            textViewHolder.label.setText(userDetailLabelList[position]);
            switch (position) {
                // Position 11, the description, is the only multi-line row; other positions are
                // cleared so a recycled view shows no stale text.
                case 11:
                    textViewHolder.content.setText(user.getDescription());
                    break;
                default:
                    textViewHolder.content.setText("");
                    break;
            }
        }
        return convertView;
    }

    /**
     * Ordinals of these constants are the view type ids; the type array calls ordinal() rather
     * than storing literal numbers, so reordering the constants keeps it consistent, and adding
     * one raises getViewTypeCount.
     */
    private enum USER_DETAIL_LIST_ITEM_TYPE {
        TYPE_SECTION,
        TYPE_IMAGE,
        TYPE_TEXT,
        TYPE_TEXT_IMMUTABLE, //不可修改的TextView
        TYPE_TEXT_MULTI_LINE, //多行显示的TextView
        TYPE_SPINNER
    }

    @Override
    public int getViewTypeCount() {
        // Six types, covering ordinals 0 to 5, which keeps each value from getItemViewType below
        // the count, as ListView requires.
        return USER_DETAIL_LIST_ITEM_TYPE.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // No bounds check: any position outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        return userDetailTypeList[position];
    }

    /**
     * Receives spinner choices as strings: sex as the selected index, marriage status and
     * looking-for as values taken from their spinner adapters' lists.
     */
    public interface OnUpdateActionListener {
        void onUpdateSex(String sex);
        void onUpdateMarriageStatus(String marriageStatus);
        void onUpdateLookingFor(String lookingFor);
    }
}
