/*
 * Renders each Member as one list row, reusing recycled row views through a tag-stored holder.
 * Each row is filled with the member's name, age and locale, then gets a photo, a placeholder or
 * an alert image, and gets an animated overlay when the status is "Y". A click handler on each row
 * fetches the logged-in user's point and gender from the server, then starts DialogPUserActivity
 * with the member's fields plus those two values as extras. `context`, `inflater` and `getItem`
 * used here come from BaseSelectableListAdapter.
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
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OpponentsRecAdapter extends BaseSelectableListAdapter<Member> {

	private  final String ARG_USER_ID = "user_id";
	/**
	 * Holds the row's child views so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {
        ImageView opponentIcon;
        ImageView opponentIconGif;
        TextView opponentName;
        TextView userAge;
        TextView userLocal;
        TextView userNation;
        TextView rankImgage;
        ImageView userState;
        ImageView usercall;
    }
    private SelectedItemsCountsChangedListener selectedItemsCountChangedListener;

    /**
     * The context and list go straight to the base adapter, which backs getItem and provides the
     * inflater and context used in getView.
     */
    public OpponentsRecAdapter(Context context,List<Member> users) {
        super(context, users);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;

        // A fresh row is inflated and its views are looked up once. The holder is stored as the
        // view's tag so the else branch can recover it when the row is recycled.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_opponents_rec, null);
            holder = new ViewHolder();
            holder.opponentIcon =(ImageView) view.findViewById(R.id.image_opponent_icon);
            holder.opponentIconGif =(ImageView) view.findViewById(R.id.image_opponent_icon_gif);

            holder.opponentName =(TextView) view.findViewById(R.id.opponentsName);
            holder.userAge =(TextView) view.findViewById(R.id.user_listAge);
            holder.userLocal =(TextView) view.findViewById(R.id.userLocal);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();         
      
        }

        // When the item is null, the texts and images are left as the recycled view last showed
        // them; the click listener is still attached below.
        final Member user = getItem(position);
        if(user != null){
        	 holder.opponentName.setText(user.getName());
        	 holder.userAge.setText(user.getAge());
        	 holder.userLocal.setText(user.getLocal());
        	  Log.d("baek_status", user.getStatus());
        	  Log.d("baek_tel", user.getTel());
        	 // The value "N" shows a fixed alert image in place of the member's photo, with no call
        	 // overlay, and the extension check below is skipped.
        	 if(user.getSignature().equals("N")) {
     			Glide.with(context).load(R.drawable.image_alert).override(400,300).into(holder.opponentIcon);	
     			holder.opponentIconGif.setAlpha(0f);
			 } else { 					 
	        	String cut_bmfile = user.getFileName();
	        	// Any exception in this block, for example from a null file name or gender, is
	        	// swallowed. The rest of the block is then skipped, so the image and overlay keep
	        	// what the recycled view showed.
	        	try{
		        	String bmfile = user.getFileName();
		        	// The last three characters are taken as the extension. For "a.jpeg" this
		        	// gives "peg", so the four-character slice on the next line is what matches
		        	// "jpeg". A name too short for a slice gives "" there, so it gets the placeholder.
		        	cut_bmfile = bmfile.length() >= 3 ? bmfile.substring(bmfile.length()-3, bmfile.length()) : "";
	        		String cut_bmfile_jpeg = bmfile.length() >= 4 ? bmfile.substring(bmfile.length()-4, bmfile.length()) : "";
		        	// The extension match is case-sensitive. "me.gif" gives "gif" and loads the
		        	// photo, and "me.jpeg" passes through the four-character slice. "me.JPG" gives
		        	// "JPG", matches nothing and falls to the gender placeholder.
		        	if(cut_bmfile.equals("png") || cut_bmfile.equals("jpg") || cut_bmfile.equals("bmp") || cut_bmfile_jpeg.equals("jpeg") || cut_bmfile.equals("gif")) {
		                // The image is fetched by appending the file name to a fixed server path,
		                // cached on disk with DiskCacheStrategy.ALL, and resized to 400x300.
		                Glide.with(context).load("http://images.example/data/file/" + user.getFileName()).diskCacheStrategy(DiskCacheStrategy.ALL).override(400,300).into(holder.opponentIcon);	
		        	} else {
		        		// The gender is compared exactly with the literal. Any other value,
		        		// including an empty one, gets the other placeholder.
		        		if(user.getGender().equals("여")) {
		        			Glide.with(context).load(R.drawable.img_no_woman).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.opponentIcon);
		        		} else {
		        			Glide.with(context).load(R.drawable.img_no_man).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.opponentIcon);
		        		}
		        	}
		        	// Because rows are recycled, the else branch must reset alpha to 0. Otherwise
		        	// a row reused from a "Y" member would keep showing the overlay.
		        	if(user.getStatus().equals("Y")){
		        		holder.opponentIconGif.setAlpha(0.8f);
		        		Glide.with(context).load(R.raw.calling).override(400,300).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.opponentIconGif);	
		        	}else{
		        		holder.opponentIconGif.setAlpha(0f);	
		        	}
	        	}catch(Exception e){
	        		
	        	}
	        	
	        }
        }
        // A new listener replaces the previous one on every bind and captures this position's
        // member.
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// These stay empty if the fetch or parse fails, and the extras are then sent
				// empty.
				String returnedResult = "";		
				String myPoint = "";
				String myGender = "";
				
		        try {
		        	Map<String, String> request = new HashMap<>();
		        	request.put("id",  SharedPrefsHelper.getInstance().getQbUser().getLogin());
		     		ServerConnectoer conn = new ServerConnectoer( );
		     		returnedResult= conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin() );
		     		
		     		// getString throws JSONException when a key is absent. If "tel" is missing,
		     		// for instance, the exception fires before "point" is read, so both myPoint
		     		// and myGender are left empty.
		     		JSONObject json = new JSONObject(returnedResult);
		     		json.getString("name");
		     		json.getString("file_name");
		     		json.getString("subject");      
		     		json.getString("tel");      
		     		myPoint = json.getString("point");
		     		myGender = json.getString("gender");
		        } catch (Exception e) {
		              
		        }
                // The member's fields are passed as extras under these fixed keys, alongside the
                // current user's point and gender.
                Intent intent=new Intent(context, DialogPUserActivity.class);
                intent.putExtra("userId", user.getUserId());
                intent.putExtra("userStatus", user.getStatus());
                intent.putExtra("userAge", user.getAge());
                intent.putExtra("userFileName", user.getFileName());
                intent.putExtra("userGender", user.getGender());
                intent.putExtra("userLat", user.getLat());
                intent.putExtra("userLon", user.getLon());
                intent.putExtra("userLike", user.getLike());
                intent.putExtra("userSubject", user.getSubject());
                intent.putExtra("userName", user.getName());
                intent.putExtra("userLocal", user.getLocal());
                intent.putExtra("userNation", user.getNation());
                intent.putExtra("id", user.getId());
                intent.putExtra("myPoint", myPoint);
                intent.putExtra("myGender", myGender);
                intent.putExtra("userTel", user.getTel());
                intent.putExtra("userSignature", user.getSignature());
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);				
			}});

     
        return view;
    }

    public interface SelectedItemsCountsChangedListener {
        void onCountSelectedItemsChanged(int count);
    }



    /**
     * A null argument is ignored, so any listener set earlier is kept.
     */
    public void setSelectedItemsCountsChangedListener(
            SelectedItemsCountsChangedListener selectedItemsCountsChanged) {
        if (selectedItemsCountsChanged != null) {
            this.selectedItemsCountChangedListener = selectedItemsCountsChanged;
        }
    }
}
