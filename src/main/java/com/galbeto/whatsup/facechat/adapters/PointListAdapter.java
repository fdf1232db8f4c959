/*
 * Shows each Point as one row with two texts, reusing recycled rows through a tag-stored holder.
 * Note that txt_point receives the subject and date, while txt_point_subject receives the amounts.
 */
package com.galbeto.whatsup.facechat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbeto.sample.core.ui.adapter.BaseSelectableListAdapter;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.model.Point;

import java.util.List;

public class PointListAdapter extends BaseSelectableListAdapter<Point> {

    public static class ViewHolder {
        TextView point;
        TextView subject;
    }

    private SelectedItemsCountsChangedListener selectedItemsCountChangedListener;

    public PointListAdapter(Context context, List<Point> points) {
        super(context, points);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_point, null);
            holder = new ViewHolder();
            holder.point =(TextView) view.findViewById(R.id.txt_point);
            holder.subject =(TextView) view.findViewById(R.id.txt_point_subject);	
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();         
      
        }

        // With use 10, give 5 and point 95, the built string is "Use Point : 10 Get Point : 5 Now
        // Point :95". There is no space after the last colon.
        Point point = getItem(position);
        
        String strPoint = "";
        strPoint += "Use Point : " + Integer.toString(point.getUse_point());
        strPoint += " Get Point : " +  Integer.toString(point.getGive_point());
        strPoint += " Now Point :" +  Integer.toString(point.getPoint());
        
        holder.subject.setText(strPoint);        
       // This reads as "subject(datetime)", with the datetime value used as it is.
       holder.point.setText(point.getSubject()+"("+point.getDatetime()+")");
     
        return view;
    }

    public interface SelectedItemsCountsChangedListener {
        void onCountSelectedItemsChanged(int count);
    }



 
}
