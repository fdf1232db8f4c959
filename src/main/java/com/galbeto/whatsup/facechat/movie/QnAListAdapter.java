/*
 * Renders Board items as list rows showing the subject and a relative age with the hit count.
 * getView inflates a fresh row for every position and turns the stored datetime text into a Date,
 * which calculateTime reduces to a count of seconds, minutes, hours, days, months or years ago.
 * updateData replaces the backing list with a copy and refreshes the list.
 */
package com.galbeto.whatsup.facechat.movie;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbeto.sample.core.ui.adapter.BaseListAdapter;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.model.Board;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class QnAListAdapter extends BaseListAdapter<Board> {

    public QnAListAdapter(Context context, ArrayList<Board> board) {
        super(context, board);
        // The list is copied into objectsList again through updateData, which also notifies any
        // observers.
        updateData(board);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated each time and convertView is not reused; the holder only groups
        // the two views for this call.
        final ViewHolder holder = new ViewHolder();
        final View view = inflater.inflate(R.layout.list_item_qna, parent, false);

        holder.subject = (TextView) view.findViewById(R.id.text_subject);
        holder.wrdate = (TextView) view.findViewById(R.id.text_date);

        final Board board = getItem(position);
        holder.subject.setText(board.getSubject());

        long curTime = System.currentTimeMillis();
        Log.d("baek_", "curTime_" +String.valueOf(curTime));
        Log.d("baek_", "userTime" +board.getDatetime());

        // The server datetime is parsed in the device's default time zone. If parsing fails,
        // parseDate stays null and the row shows the datetime text as it came.
        SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String strDate = board.getDatetime();
        Date parseDate = null;

        try {
            parseDate = dfmt.parse(strDate);
            Log.d("baek_", "parseDate_"+parseDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Example result: "3min ago / HIT 12", or the raw text in place of the age if it did not
        // parse.
        holder.wrdate.setText((parseDate != null ? calculateTime(parseDate) : strDate) + " / HIT " + board.getHit() );

        return view;
    }

    /**
     * Each constant is how many of one unit make the next: 60 seconds, 60 minutes, 24 hours, 30
     * days per month, 12 months per year.
     */
    public static final int SEC = 60;
    public static final int MIN = 60;
    public static final int HOUR = 24;
    public static final int DAY = 30;
    public static final int MONTH = 12;

    /**
     * Each branch divides diffTime in place before comparing, with integer truncation. Example:
     * 7,500 s is not under 60; 7500/60 = 125 is not under 60; 125/60 = 2 is under 24, giving
     * "2hour ago". A year here is 360 days, and a date in the future gives a negative count of
     * seconds.
     */
    public String calculateTime(Date date){
        long curTime = System.currentTimeMillis();
        long regTime = date.getTime();
        long diffTime = (curTime - regTime) / 1000;
        String msg = null;

        if (diffTime < SEC) {
            msg = diffTime + "sec ago";
        } else if ((diffTime /= SEC) < MIN) {
            System.out.println(diffTime);
            msg = diffTime + "min ago";
        } else if ((diffTime /= MIN) < HOUR) {
            msg = diffTime + "hour ago";
        } else if ((diffTime /= HOUR) < DAY) {
            msg = diffTime + "day ago";
        } else if ((diffTime /= DAY) < MONTH) {
            msg = diffTime + "month ago";
        } else {
            msg = diffTime + "year ago";
        }
        return msg;
    }


    public void updateData(ArrayList<Board> board) {
        // The incoming list is copied, so later changes to the caller's list do not reach the
        // adapter.
        objectsList = new ArrayList<Board>(board);
        notifyDataSetChanged();
    }

    public final String START_CHAT_FALG = "20170925";
    public final String START_CHAT_VALUE = "20170925";
    private String point;

    /**
     * getView fills only subject and wrdate.
     */
    private class ViewHolder {
        TextView title;
        public TextView subject;
        TextView description;
        TextView comment;
        TextView wrdate;
        TextView nickName;

        ImageView fileName;
        ImageView contentchat;
        ImageView delete;

        public ViewHolder(View v) {}

        public ViewHolder() {}
    }
}
