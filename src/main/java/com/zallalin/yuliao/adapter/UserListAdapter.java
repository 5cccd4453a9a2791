/*
 * Lists users in a ListView, one row per user with avatar, name, signature, a sex/grade view and a
 * line combining distance and activity time. setUsers replaces the list and appendUsers adds to
 * it, each followed by a refresh. getView reuses row views through a holder stored in the view's
 * tag. Tapping a row opens that user's page and passes along the source string given at
 * construction.
 */
package com.zallalin.yuliao.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalin.yuliao.R;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.utils.ImageLoader;
import com.zallalin.yuliao.utils.UserInfoHelper;
import com.zallalin.yuliao.view.SexGradeSelfieView;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private List<UserInfo> users;

    /**
     * Handed unchanged to UserInfoHelper.openUserPage on every row tap.
     */
    private String source;

    public UserListAdapter(Context context, String source) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.users = new ArrayList<UserInfo>();
        this.source = source;
    }

    /**
     * A null list is ignored and triggers no refresh, unlike setUsers, which always refreshes.
     */
    public void appendUsers(List<UserInfo> users) {
        if (users != null) {
            this.users.addAll(users);
            this.notifyDataSetChanged();
        }
    }

    public void setUsers(List<UserInfo> users) {
        this.users.clear();

        if (users != null) {
            this.users.addAll(users);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.users.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getUser(position);
    }

    public UserInfo getUser(int index) {
        return this.users.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view with no holder tag is treated like a missing view and reinflated, so the
        // cast to UserViewHolder below always finds a holder.
        if (convertView == null || convertView.getTag() == null) {
            UserViewHolder holder = new UserViewHolder();
            convertView = this.inflater.inflate(R.layout.item_user, null);
            holder.headImage = (ImageView) convertView.findViewById(R.id.head_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.signText = (TextView) convertView.findViewById(R.id.sign_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.sexView = (SexGradeSelfieView) convertView.findViewById(R.id.sex_view);
            convertView.setTag(holder);
        }

        UserViewHolder holder = (UserViewHolder) convertView.getTag();
        final UserInfo user = this.getUser(position);
        if (user != null) {
            ImageLoader.loadAvatarWithBorder(this.context, user.avatar, holder.headImage);
            holder.nameText.setText(user.nickname);
            holder.signText.setText(user.signature);
            holder.sexView.setData(user);

            // Name is highlighted only when sex is "1" and vipLevel is non-empty and not "0";
            // the else branch resets the color on recycled rows.
            if ("1".equals(user.sex) && !TextUtils.isEmpty(user.vipLevel) && !"0".equals(user.vipLevel)) {
                holder.nameText.setTextColor(Color.parseColor("#FFB742"));
            } else {
                holder.nameText.setTextColor(Color.parseColor("#333333"));
            }

            // Example: distance "1.2 km" and activeTime "5 min" give "1.2 km · 5 min"; with an
            // empty distance, only activeTime is shown.
            String timeText = "";
            if (!TextUtils.isEmpty(user.distance)) {
                timeText = user.distance + " · ";
            }

            timeText += user.activeTime;
            holder.timeText.setText(timeText);

            // The listener is replaced on each bind, so a recycled row opens the user now at this
            // position rather than the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInfoHelper.openUserPage(user, context, source);
                }
            });
        }


        return convertView;
    }

    /**
     * Caches a row's child views so that findViewById runs only when a row is inflated.
     */
    class UserViewHolder {
        ImageView headImage;
        TextView nameText;
        TextView signText;
        TextView timeText;
        SexGradeSelfieView sexView;
    }
}
