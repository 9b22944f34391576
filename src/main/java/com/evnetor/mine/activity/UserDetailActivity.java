/*
 * Shows the logged-in user's profile as a list and lets each row be edited on its own. Every edit
 * creates a ProfileUpdate. The caller puts the new value into its UserUpdateRequest and send()
 * queues it. On success apply() copies the value into DUser.getCurrentUser(), then userChanged()
 * stores the user, rebinds the list and sets the update result. Text rows use an input dialog, the
 * birthday row a date picker and the area row a two-level picker built from the stored province
 * and city tables. A photo is copied to a cache file, uploaded, then synced. All requests share
 * TAG and are cancelled in onStop.
 */
package com.evnetor.mine.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.LookingForSpinnerAdapter;
import com.evnetor.mine.adapters.MarriageStatusSpinnerAdapter;
import com.evnetor.mine.adapters.UserDetailListAdapter;
import com.evnetor.network.model.City;
import com.evnetor.network.model.DUser;
import com.evnetor.network.model.Province;
import com.evnetor.network.request.PhotoSyncRequest;
import com.evnetor.network.request.PhotoUpdateRequest;
import com.evnetor.network.request.UserUpdateRequest;
import com.evnetor.utils.AccountUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import qc.utillibrary.StringUtil;
import qc.utillibrary.TimeUtil;

/**
 * 个人资料: each change is sent to the server and, once accepted, written into the current user
 * and saved. Returns INTENT_RESULT_CODE_UPDATE after a change, INTENT_RESULT_CODE_LOGOUT after
 * logging out.
 */
public class UserDetailActivity extends BaseActivity {

    /**
     * Each request made here is tagged with this value, so onStop can cancel them together.
     */
    private static final String TAG = UserDetailActivity.class.toString();
    /**
     * setResult keeps only the last code set, so a logout replaces an earlier UPDATE result.
     */
    public static final int INTENT_RESULT_CODE_LOGOUT = 2, INTENT_RESULT_CODE_UPDATE = 3;
    /**
     * Lets onActivityResult recognise the reply from the image picker.
     */
    private static final int INTENT_REQUEST_PICK_PHOTO = 30;

    /** Rows of UserDetailListAdapter that are edited on click; the spinner rows report by themselves. */
    private static final int POSITION_PHOTO = 2, POSITION_NICK_NAME = 4, POSITION_MOBILE = 5,
            POSITION_BIRTHDAY = 7, POSITION_AREA = 8, POSITION_DESCRIPTION = 11;

    /**
     * Kept as a field because userChanged and ProfileUpdate's error path both rebind it.
     */
    private UserDetailListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StringUtil.isEmpty(AccountUtil.getToken())) {
            // Logged out there is no profile to show (the rows need a logged-in user).
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_user_detail);
        initTopDefault(true);
        toolbarTitle.setText("个人资料");

        ListView listView = (ListView) findViewById(R.id.user_detail_activity_listview);
        adapter = new UserDetailListAdapter(this, new UserDetailListAdapter.OnUpdateActionListener() {
            @Override
            public void onUpdateSex(final String sex) {
                // Spinners also report the value they show whenever they are bound: that is no change.
                if (sex.equals(DUser.getCurrentUser().getSex())) {
                    return;
                }
                // The value goes into the request now but into the user only in apply(). A
                // rejected change therefore leaves the saved user unchanged.
                ProfileUpdate update = new ProfileUpdate() {
                    @Override
                    void apply(DUser user) {
                        user.setSex(sex);
                    }
                };
                // The request must hold its value before send() queues it.
                update.request.updateSex(sex);
                update.send();
            }

            @Override
            public void onUpdateMarriageStatus(final String marriageStatus) {
                // The saved value is compared as the spinner would show it. If the saved status is
                // not in the list, the spinner shows the first entry and reports that entry when
                // bound. Comparing against the raw value would then send an update the user never
                // made.
                if (marriageStatus.equals(shown(MarriageStatusSpinnerAdapter.MARRIAGE_STATUS_LIST, DUser.getCurrentUser().getMarriageStatus()))) {
                    return;
                }
                ProfileUpdate update = new ProfileUpdate() {
                    @Override
                    void apply(DUser user) {
                        user.setMarriageStatus(marriageStatus);
                    }
                };
                update.request.updateMarriageStatus(marriageStatus);
                update.send();
            }

            @Override
            public void onUpdateLookingFor(final String lookingFor) {
                if (lookingFor.equals(shown(LookingForSpinnerAdapter.LOOKING_FOR_LIST, DUser.getCurrentUser().getLookingFor()))) {
                    return;
                }
                ProfileUpdate update = new ProfileUpdate() {
                    @Override
                    void apply(DUser user) {
                        user.setLookingFor(lookingFor);
                    }
                };
                update.request.updateLookingFor(lookingFor);
                update.send();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user is read at click time, so each dialog opens on the latest saved values.
                DUser user = DUser.getCurrentUser();
                switch (position) {
                    case POSITION_PHOTO:
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, INTENT_REQUEST_PICK_PHOTO);
                        break;
                    case POSITION_NICK_NAME:
                        // The input type picks the keyboard: plain text here, phone input for the
                        // mobile row and multi-line text for the description.
                        editText(R.string.label_nick_name, user.getNickName(), InputType.TYPE_CLASS_TEXT, new TextSetter() {
                            @Override
                            public void set(final String value) {
                                ProfileUpdate update = new ProfileUpdate() {
                                    @Override
                                    void apply(DUser user) {
                                        user.setNickName(value);
                                    }
                                };
                                update.request.updateNickName(value);
                                update.send();
                            }
                        });
                        break;
                    case POSITION_MOBILE:
                        editText(R.string.label_mobile, user.getMobile(), InputType.TYPE_CLASS_PHONE, new TextSetter() {
                            @Override
                            public void set(final String value) {
                                ProfileUpdate update = new ProfileUpdate() {
                                    @Override
                                    void apply(DUser user) {
                                        user.setMobile(value);
                                    }
                                };
                                update.request.updateMobile(value);
                                update.send();
                            }
                        });
                        break;
                    case POSITION_DESCRIPTION:
                        editText(R.string.label_description, user.getDescription(),
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new TextSetter() {
                            @Override
                            public void set(final String value) {
                                ProfileUpdate update = new ProfileUpdate() {
                                    @Override
                                    void apply(DUser user) {
                                        user.setDescription(value);
                                    }
                                };
                                update.request.updateDescription(value);
                                update.send();
                            }
                        });
                        break;
                    case POSITION_BIRTHDAY:
                        editBirthday(user);
                        break;
                    case POSITION_AREA:
                        // The clicked row is passed only as the anchor the popup window is shown
                        // from.
                        editArea(user, view);
                        break;
                }
            }
        });

        findViewById(R.id.user_detail_activity_btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored account data is cleared through sp before the result is set and the
                // screen closes.
                AccountUtil.clearUserInfo(sp);
                setResult(INTENT_RESULT_CODE_LOGOUT);
                finish();
            }
        });
    }

    /**
     * One profile change: request carries the new value, apply writes it into the current user
     * once the server accepts it.
     */
    private abstract class ProfileUpdate implements Response.Listener, Response.ErrorListener {
        /**
         * This ProfileUpdate is both listeners of its own request, so one object handles success
         * and failure. The request is built at construction, before the caller sets its value.
         */
        final UserUpdateRequest request = new UserUpdateRequest(this, this);

        abstract void apply(DUser user);

        void send() {
            showLoadingDialog("正在保存...");
            // The tag is set at send time so the cancel in onStop covers this request.
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        }

        @Override
        public void onResponse(Object response) {
            hideLoadingDialog();
            // apply() must run before userChanged(), because userChanged saves and rebinds from
            // the current user. In the other order the old value would be stored and shown.
            apply(DUser.getCurrentUser());
            userChanged();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            hideLoadingDialog();
            // Rebinding puts a spinner the user moved back on the saved value.
            adapter.notifyDataSetChanged();
            Toast.makeText(UserDetailActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** What a spinner shows for a saved value: its first entry when the value is not in the list. */
    private static String shown(String[] list, String value) {
        // For example, for the list {"A", "B"} the value "B" stays "B", while "C" or null gives
        // "A"; the list must have at least one entry.
        return Arrays.asList(list).contains(value) ? value : list[0];
    }

    private void userChanged() {
        // The whole current user is written back through AccountUtil, not only the changed field.
        AccountUtil.saveUserInfo(sp, DUser.getCurrentUser());
        adapter.notifyDataSetChanged();
        // Set after each accepted change, so the caller learns that something changed even if
        // later edits fail.
        setResult(INTENT_RESULT_CODE_UPDATE);
    }

    private interface TextSetter {
        void set(String value);
    }

    /** Asks for a new text; an unchanged one is not sent. */
    private void editText(int labelResId, final String current, int inputType, final TextSetter setter) {
        new MaterialDialog.Builder(this)
                .title(labelResId)
                .inputType(inputType)
                .input(null, current, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Trimming happens before the comparison, so if the saved text is "Tom",
                        // typing " Tom " sends nothing. A null saved value never equals the input,
                        // so any input is sent.
                        String value = input.toString().trim();
                        if (!value.equals(current)) {
                            setter.set(value);
                        }
                    }
                })
                .positiveText("确定")
                .negativeText("取消")
                .show();
    }

    private void editBirthday(DUser user) {
        // An unset year opens the picker at 1950, and an unset month or day opens it at 1.
        int year = parse(user.getBirthYear(), 1950);
        int month = parse(user.getBirthMonth(), 1);
        int day = parse(user.getBirthDay(), 1);
        // DatePickerDialog counts months from zero, so month - 1 is passed; a saved "3" opens at
        // index 2.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                final String y = String.valueOf(year);
                // Adding 1 turns the picker's index back into a calendar month: index 2 becomes
                // "3", written without a leading zero.
                final String m = String.valueOf(monthOfYear + 1);
                final String d = String.valueOf(dayOfMonth);
                ProfileUpdate update = new ProfileUpdate() {
                    @Override
                    void apply(DUser user) {
                        user.setBirthYear(y);
                        user.setBirthMonth(m);
                        user.setBirthDay(d);
                        // Age as LoginRequest computes it.
                        user.setAge(String.valueOf(TimeUtil.getCurrentYear() - Integer.parseInt(y)));
                    }
                };
                // All three parts of the date travel in one request and are applied together.
                update.request.updateBirth(y, m, d);
                update.send();
            }
        }, year, month - 1, day).show();
    }

    /** An empty or "0" part (not set) gives the default. */
    private static int parse(String value, int defaultValue) {
        return StringUtil.isEmpty(value) || "0".equals(value) ? defaultValue : Integer.parseInt(value);
    }

    /** Province and city, picked from the area table, as in FriendFragment's area condition. */
    private void editArea(DUser user, View anchor) {
        ArrayList<Province> provinces = AccountUtil.getProvinceList(this);
        ArrayList<City> cities = AccountUtil.getCityList(this);
        final ArrayList<String> provinceNames = new ArrayList<>();
        final ArrayList<ArrayList<String>> cityNames = new ArrayList<>();
        // Builds two lists that line up by index: cityNames.get(i) holds the cities of
        // provinceNames.get(i). A city joins the province whose id equals its parent id, so every
        // province is checked against every city.
        for (Province p : provinces) {
            provinceNames.add(p.getName());
            ArrayList<String> itemList = new ArrayList<>();
            for (City c : cities) {
                if (c.getParentId().equals(p.getId())) {
                    itemList.add(c.getName());
                }
            }
            cityNames.add(itemList);
        }
        // With no province table there is nothing to pick, so no popup opens.
        if (provinceNames.isEmpty()) {
            return;
        }
        OptionsPopupWindow areaPopupWindow = new OptionsPopupWindow(this);
        areaPopupWindow.setTitle("选择所在地区");
        areaPopupWindow.setPicker(provinceNames, cityNames, true);
        // indexOf gives -1 for a missing or unset province, and max turns that into 0, so the
        // picker starts on the first province.
        int provinceIndex = Math.max(0, provinceNames.indexOf(user.getProvince()));
        // The city is looked up only inside the chosen province's list. A missing city or an empty
        // list gives index 0.
        int cityIndex = Math.max(0, cityNames.get(provinceIndex).indexOf(user.getCity()));
        areaPopupWindow.setSelectOptions(provinceIndex, cityIndex);
        areaPopupWindow.setOnOptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // options1 indexes the province and option2 the city inside it. A province with no
                // cities saves an empty city string.
                final String province = provinceNames.get(options1);
                ArrayList<String> cityList = cityNames.get(options1);
                final String city = cityList.isEmpty() ? "" : cityList.get(option2);
                ProfileUpdate update = new ProfileUpdate() {
                    @Override
                    void apply(DUser user) {
                        user.setProvince(province);
                        user.setCity(city);
                    }
                };
                update.request.updateArea(province, city);
                update.send();
            }
        });
        areaPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a reply without a content address, leaves the profile unchanged.
        if (requestCode == INTENT_REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadPhoto(data.getData());
        }
    }

    /**
     * PhotoUpdateRequest reads the image from a file path, so the picked content is copied to a
     * file of its own first (a new name each time, so no cached earlier image is sent).
     */
    private void uploadPhoto(Uri picked) {
        final File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(picked);
             OutputStream out = new FileOutputStream(file)) {
            // The copy runs in 8192-byte chunks until read reports the end. Try-with-resources
            // closes both streams on success and on error.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // No loading dialog has been shown yet, so a failed copy only needs the toast.
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is shown only after the copy succeeds, and it stays up across both requests.
        showLoadingDialog("正在上传头像...");
        // The upload and the sync share one error path: delete the temporary file, hide the dialog
        // and show the server's message.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                file.delete();
                hideLoadingDialog();
                Toast.makeText(UserDetailActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
        PhotoUpdateRequest request = new PhotoUpdateRequest(DUser.getCurrentUser().getId(), Uri.fromFile(file), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The cache copy is no longer needed once the upload is accepted. The sync request
                // runs only after this point.
                file.delete();
                PhotoSyncRequest syncRequest = new PhotoSyncRequest(new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        hideLoadingDialog();
                        // The avatar keeps its address: drop the cached old image so it reloads.
                        String photo = DUser.getCurrentUser().getPhoto();
                        if (!StringUtil.isEmpty(photo)) {
                            MemoryCacheUtils.removeFromCache(photo, ImageLoader.getInstance().getMemoryCache());
                            DiskCacheUtils.removeFromCache(photo, ImageLoader.getInstance().getDiskCache());
                        }
                        // Called after the cache entries are removed, so the rebinding that
                        // follows finds no cached copy of the old image.
                        userChanged();
                    }
                }, errorListener);
                syncRequest.setTag(TAG);
                engine.addToRequestQueue(syncRequest);
            }
        }, errorListener);
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every tagged request still queued, including an upload or sync in flight;
        // cancelled requests deliver no callbacks.
        engine.cancel(TAG);
    }
}
