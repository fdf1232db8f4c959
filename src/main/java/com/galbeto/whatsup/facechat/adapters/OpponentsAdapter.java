/*
 * Binds each Member into a list row that shows name, age, region, subject and distance from the
 * stored own location. It also shows an approval badge, a profile photo or gender placeholder, and
 * an overlay animation when the member's status is "Y". Row child views are looked up once per
 * inflated view and cached in a ViewHolder kept as the view's tag, so recycled rows skip the
 * lookups. Tapping a row asks the server, through ServerConnectoer, for the signed-in user's point
 * and gender. It then starts DialogPUserActivity with the tapped member's fields plus those two
 * values as extras.
 */
package com.galbeto.whatsup.facechat.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbeto.sample.core.ui.adapter.BaseSelectableListAdapter;
import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.util.LocationUtil;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Works on Member items; context, inflater and getItem are not declared here, so they come from
 * BaseSelectableListAdapter.
 */
public class OpponentsAdapter extends BaseSelectableListAdapter<Member> {
    private final String ARG_USER_ID = "user_id";
    private SelectedItemsCountsChangedListener selectedItemsCountChangedListener;

    /**
     * Holds the child views of one row; getView assigns only opponentIcon, approved,
     * opponentIconGif, opponentName, userAge, userLocal, userFar and userSub, so the other fields
     * stay null.
     */
    public class ViewHolder {
        public ImageView opponentIcon;
        public ImageView opponentIconGif;
        public ImageView approved;
        public TextView opponentName;
        public TextView userAge;
        public TextView userLocal;
        public TextView userSub;
        public TextView userFar;
        public ImageView userState;
        public ImageView usercall;
        public TextView rankImgage;
        public TextView userNation;

    }

    public OpponentsAdapter(Context context, List<Member> users) {
        super(context, users);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A null convertView means a fresh row must be inflated and its views looked up; otherwise
        // the cached holder is reused, and every view must be rebound below because it still shows
        // the previous member.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_opponents_list, null);

            holder = new ViewHolder();
            holder.opponentIcon = (ImageView) convertView.findViewById(R.id.image_opponent_icon);
            holder.approved = (ImageView) convertView.findViewById(R.id.approved);
            holder.opponentIconGif = (ImageView) convertView.findViewById(R.id.image_opponent_icon_gif);
            holder.opponentName = convertView.findViewById(R.id.opponentsName);
            holder.userAge = convertView.findViewById(R.id.user_listAge);
            holder.userLocal = convertView.findViewById(R.id.userLocal);
            holder.userFar = convertView.findViewById(R.id.userFar);
            holder.userSub = convertView.findViewById(R.id.usersub);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Member user = getItem(position);


        if (user != null) {
            holder.opponentName.setText(user.getName());
            holder.userAge.setText(user.getAge());
            holder.userLocal.setText(user.getLocal());
            holder.userSub.setText(user.getSubject());
            Log.d("baek_", user.getStatus());
            Log.d("baek_", user.getTel());

            // Either coordinate parsing to exactly 0 counts as unknown and shows "???". Both
            // strings must be numeric, because this parse is outside the try block and
            // Double.parseDouble throws NumberFormatException on other text.
            if (Double.parseDouble(user.getLat()) == 0 || Double.parseDouble(user.getLon()) == 0) {
                holder.userFar.setText("???");
            } else {

                double lat1 = Double.parseDouble(user.getLat());
                double lng1 = Double.parseDouble(user.getLon());
                // The viewer's own coordinates come from SharedPrefsHelper under the keys "lat"
                // and "lng", converted with toString and then parsed.
                double lat2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lat").toString());
                double lng2 = Double.parseDouble(SharedPrefsHelper.getInstance().get("lng").toString());


                // The distance text is whatever LocationUtil.calcDistance returns, with the unit
                // suffix appended.
                holder.userFar.setText(LocationUtil.calcDistance(lat1, lng1, lat2, lng2) + "Km");

            }


            // Setting GONE in the else branch matters on recycled rows: without it, a badge shown
            // for an earlier member would stay visible.
            if(user.getSignature().equals("Y")){
                Log.d("baek_sig",user.getSignature()+"  signiture");
                holder.approved.setVisibility(View.VISIBLE);
            } else {
                holder.approved.setVisibility(View.GONE);
            }

            // Any exception in this block, such as a null file name, gender or status, is
            // swallowed. The row then keeps whatever image and overlay state it had before.
            try {


                String bmfile = user.getFileName();
                // Takes the last three and last four characters as the extension; names shorter
                // than that give "". For example, "a.jpeg" yields "peg" and "jpeg", so it matches.
                // "a.PNG" matches nothing because equals is case-sensitive, so the placeholder is
                // used.
                String cut_bmfile = bmfile.length() >= 3 ? bmfile.substring(bmfile.length()-3, bmfile.length()) : "";
                String cut_bmfile_jpeg = bmfile.length() >= 4 ? bmfile.substring(bmfile.length()-4, bmfile.length()) : "";


                if (cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif") ) {
                    // Loads the file from the remote image folder by name, caches it on disk and
                    // sizes the request to 400 by 300.
                    Glide.with(context)
                            .load("http://images.example/data/file/" + user.getFileName())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(400, 300)
                            .into(holder.opponentIcon);

                } else {
                    // no photo: show a placeholder by gender
                    if (user.getGender().equals("여")) {
                        Glide.with(context)
                                .load(R.drawable.img_no_woman)
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(holder.opponentIcon);
                    } else {
                        Glide.with(context)
                                .load(R.drawable.img_no_man)
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(holder.opponentIcon);
                    }
                }

                // Status "Y" plays the calling animation from the raw resource over the photo at
                // 0.8 alpha. Any other status sets alpha 0, which hides whatever image the
                // recycled overlay still holds.
                if(user.getStatus().equals("Y")){

                        holder.opponentIconGif.setAlpha((float) 0.8);
                        Glide.with(context)
                                .load(R.raw.calling)
                                .override(400, 300)
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(holder.opponentIconGif);
                }else{
                    holder.opponentIconGif.setAlpha((float) 0.0);
                }


            }catch (Exception e){

            }
        }


        // A new listener replaces the old one on every bind, so a recycled row always opens the
        // member now at this position.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String gender ="";
                String point ="";
                // The server call runs synchronously. If it or the JSON parsing fails, point and
                // gender stay "" and the activity still opens with empty values.
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());

                    ServerConnectoer conn = new ServerConnectoer();
                    String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());

                    JSONObject obj = new JSONObject(result);

                    String name = obj.getString("name");
                    String file_name = obj.getString("file_name");
                    String subject = obj.getString("subject");
                    String tel = obj.getString("tel");
                    point = obj.getString("point");
                    gender = obj.getString("gender");

                } catch (Exception ex) {
                }


                Intent intent = new Intent(context, DialogPUserActivity.class);
                intent.putExtra("userId",user.getUserId());
                intent.putExtra("userStatus",user.getStatus());
                intent.putExtra("userAge", user.getAge());
                intent.putExtra("userFileName", user.getFileName());
                intent.putExtra("userGender", user.getGender());
                intent.putExtra("userLat", user.getLat());
                intent.putExtra("userLon", user.getLon());
                intent.putExtra("userLike",user.getLike());
                intent.putExtra("userSubject",user.getSubject());

                intent.putExtra("userName",user.getName());
                intent.putExtra("userLocal",user.getLocal());
                intent.putExtra("userNation", user.getNation());
                intent.putExtra("id", user.getId());
                intent.putExtra("myPoint", point);
                intent.putExtra("myGender", gender);
                intent.putExtra("userTel", user.getTel());
                intent.putExtra("userSignature", user.getSignature());
                intent.putExtra("userProfile", user.getProfile());


                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the adapter's
                // context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });




        return convertView;
    }


    /**
     * A null argument is ignored, so an already registered listener cannot be cleared through this
     * setter.
     */
    public void setSelectedItemsCountsChangedListener(SelectedItemsCountsChangedListener selectedItemsCountsChanged) {
        if (selectedItemsCountsChanged != null) {
            selectedItemsCountChangedListener = selectedItemsCountsChanged;
        }
    }

    /**
     * Callback that receives an int count.
     */
    public interface SelectedItemsCountsChangedListener {
        void onCountSelectedItemsChanged(int countSelectedItems);
    }


}
