/*
 * Each method builds an explicit intent for one screen, attaches the extras that screen reads
 * under the key constants it declares, and starts it from the given activity either plainly or for
 * a result. Every result-based call uses the request code its target class declares, except the
 * user-detail screen, whose code is defined here. Models sent as extras must be serializable,
 * which is why Friend, News and CircleCategory implement Serializable.
 */
package com.evnetor.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evnetor.circle.activity.CircleCreateActivity;
import com.evnetor.circle.activity.CirclePostListActivity;
import com.evnetor.common.activity.ChatActivity;
import com.evnetor.common.activity.PostDetailActivity;
import com.evnetor.common.activity.PostSendActivity;
import com.evnetor.common.activity.SearchActivity;
import com.evnetor.friend.activity.FriendDetailActivity;
import com.evnetor.mine.activity.FriendNotificationActivity;
import com.evnetor.mine.activity.LoginActivity;
import com.evnetor.mine.activity.MineChatActivity;
import com.evnetor.mine.activity.MineFavoriteActivity;
import com.evnetor.mine.activity.MinePostActivity;
import com.evnetor.mine.activity.PostNotificationActivity;
import com.evnetor.mine.activity.RegisterActivity;
import com.evnetor.mine.activity.RewardNotificationActivity;
import com.evnetor.mine.activity.ServerNotificationActivity;
import com.evnetor.mine.activity.SettingActivity;
import com.evnetor.mine.activity.SystemNotificationActivity;
import com.evnetor.mine.activity.UserDetailActivity;
import com.evnetor.network.model.Circle;
import com.evnetor.network.model.CircleCategory;
import com.evnetor.network.model.Friend;
import com.evnetor.network.model.News;
import com.evnetor.news.activity.NewsContentActivity;
import com.evnetor.news.activity.NewsImageContentActivity;

import java.util.ArrayList;

/**
 * Opens the screens. Screens whose result makes the caller reload are started for a result with
 * the request codes BaseActivity.onActivityResult reads; fragments pass their activity, since no
 * fragment handles results itself.
 */
public class DirectUtil {
    /** UserDetailActivity answers 2 after logout, 3 after an update. */
    public static final int REQUEST_CODE_USER_DETAIL = 3;

    /**
     * Started for a result with LoginActivity's own code, so the caller can reload after a login.
     */
    public static void openLoginActivity(Activity activity) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), LoginActivity.INTENT_REQUEST_CODE);
    }

    /**
     * Started for a result with RegisterActivity's code, like the login screen.
     */
    public static void openRegisterActivity(Activity activity) {
        activity.startActivityForResult(new Intent(activity, RegisterActivity.class), RegisterActivity.INTENT_REQUEST_CODE);
    }

    public static void openUserDetailActivity(Activity activity) {
        // Uses the local code; it must differ from the other screens' codes, since one
        // onActivityResult tells the replies apart only by code.
        activity.startActivityForResult(new Intent(activity, UserDetailActivity.class), REQUEST_CODE_USER_DETAIL);
    }

    public static void openSettingActivity(Activity activity) {
        // Plain start: settings reply nothing to the caller.
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    public static void openSystemNotificationActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SystemNotificationActivity.class));
    }

    public static void openServerNotificationActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ServerNotificationActivity.class));
    }

    public static void openFriendNotificationActivity(Activity activity) {
        // Started for a result with that screen's code, so the caller can reload once it closes.
        activity.startActivityForResult(new Intent(activity, FriendNotificationActivity.class), FriendNotificationActivity.INTENT_REQUEST_CODE);
    }

    public static void openPostNotificationActivity(Activity activity) {
        activity.startActivity(new Intent(activity, PostNotificationActivity.class));
    }

    public static void openRewardNotificationActivity(Activity activity) {
        activity.startActivity(new Intent(activity, RewardNotificationActivity.class));
    }

    public static void openMineChatActivity(Activity activity) {
        // The chat, post and favorite lists of the user are plain starts; nothing comes back to
        // the caller.
        activity.startActivity(new Intent(activity, MineChatActivity.class));
    }

    public static void openMinePostActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MinePostActivity.class));
    }

    public static void openMineFavoriteActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MineFavoriteActivity.class));
    }

    public static void openChatActivity(Activity activity, Friend friend) {
        Intent intent = new Intent(activity, ChatActivity.class);
        // Friend is Serializable, so this goes through the Serializable overload of putExtra under
        // the chat screen's key.
        intent.putExtra(ChatActivity.KEY_FRIEND, friend);
        // Started for a result with ChatActivity's code, so the caller hears back when the chat
        // closes.
        activity.startActivityForResult(intent, ChatActivity.INTENT_REQUEST_CODE);
    }

    public static void openFriendDetailActivity(Activity activity, Friend friend) {
        Intent intent = new Intent(activity, FriendDetailActivity.class);
        intent.putExtra(FriendDetailActivity.KEY_FRIEND, friend);
        // Plain start, so nothing done on the detail screen comes back to the caller.
        activity.startActivity(intent);
    }

    /**
     * The bundle carries the SearchActivity extras (TYPE, and SUFFIX or PARENT_ID and TITLE).
     */
    public static void openSearchActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, SearchActivity.class);
        // Every entry of the bundle is merged into the intent's extras, so the caller picks the
        // search mode only by the keys it puts in.
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, SearchActivity.INTENT_REQUEST_CODE);
    }

    /**
     * parentId is put as given, null included; isQaa goes in as a boolean extra, and the reply
     * comes back under PostSendActivity's request code.
     */
    public static void openPostSendActivity(Activity activity, PostSendActivity.Type type, String parentId, boolean isQaa) {
        Intent intent = new Intent(activity, PostSendActivity.class);
        intent.putExtra(PostSendActivity.KEY_TYPE, type);
        intent.putExtra(PostSendActivity.KEY_PARENT_ID, parentId);
        intent.putExtra(PostSendActivity.KEY_IS_QAA, isQaa);
        activity.startActivityForResult(intent, PostSendActivity.INTENT_REQUEST_CODE);
    }

    public static void openPostDetailActivity(Activity activity, String postId, String title) {
        Intent intent = new Intent(activity, PostDetailActivity.class);
        intent.putExtra(PostDetailActivity.KEY_POST_ID, postId);
        intent.putExtra(PostDetailActivity.KEY_POST_TITLE, title);
        // Plain start with the post id and title as two string extras.
        activity.startActivity(intent);
    }

    /**
     * Multi-picture news opens the picture viewer, any other news the article screen.
     */
    public static void openNewsContentActivity(Activity activity, News news) {
        // news must not be null; a null type fails the == test, so it opens NewsContentActivity
        // just like NEWS_TYPE_SINGLE.
        Intent intent = new Intent(activity, news.getType() == News.NEWS_TYPE.NEWS_TYPE_MULTIPLE
                ? NewsImageContentActivity.class : NewsContentActivity.class);
        // The key is the literal "news", not a constant of either target, so both targets must
        // read that same literal.
        intent.putExtra("news", news);
        activity.startActivity(intent);
    }

    public static void openCirclePostListActivity(Activity activity, Circle circle) {
        Intent intent = new Intent(activity, CirclePostListActivity.class);
        // Passed under CirclePostListActivity's key, with a plain start.
        intent.putExtra(CirclePostListActivity.KEY_CIRCLE, circle);
        activity.startActivity(intent);
    }

    public static void openCircleCreateActivity(Activity activity, ArrayList<CircleCategory> circleCategories) {
        Intent intent = new Intent(activity, CircleCreateActivity.class);
        // ArrayList and each CircleCategory are serializable, so the whole list goes in as one
        // extra; the reply comes back under CircleCreateActivity's code.
        intent.putExtra(CircleCreateActivity.KEY_CIRCLE_CATEGORY, circleCategories);
        activity.startActivityForResult(intent, CircleCreateActivity.INTENT_REQUEST_CODE);
    }
}
