/*
 * List adapter for question rows. Each row shows a solved or unsolved marker before the title,
 * then the author, the formatted post time, the visit and reply counts, an optional price and the
 * author photo. Rows are recycled through a view holder kept in the tag. Column widths are set
 * once when a row is inflated, but every bound field is rewritten on each call, so a reused row
 * keeps nothing from its previous question. The constructor appends the given list to the adapter
 * data, and every item must be a Qaa.
 */
package com.evnetor.qaa.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.Qaa;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import qc.utillibrary.DisplayUtil;
import qc.utillibrary.StringUtil;
import qc.utillibrary.TimeUtil;

public class QaaListAdapter extends CommonAdapter {
    public QaaListAdapter(Context context, ArrayList<Qaa> qaaArrayList) {
        super(context);
        addData(qaaArrayList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_item_qaa, parent, false);

            QaaViewHolder qaaViewHolder = new QaaViewHolder();
            qaaViewHolder.title = (TextView) convertView.findViewById(R.id.listview_item_qaa_title);
            qaaViewHolder.authorPhoto = (CircleImageView) convertView.findViewById(R.id.listview_item_qaa_author_photo);
            qaaViewHolder.author = (TextView) convertView.findViewById(R.id.listview_item_qaa_author);
            qaaViewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_qaa_time);
            qaaViewHolder.visitNum = (TextView) convertView.findViewById(R.id.listview_item_qaa_visit_num);
            qaaViewHolder.replyNum = (TextView) convertView.findViewById(R.id.listview_item_qaa_reply_num);
            qaaViewHolder.priceNum = (TextView) convertView.findViewById(R.id.listview_item_qaa_price_num);

            // The cast requires this adapter to be built with an Activity context.
            double width = DisplayUtil.getScreenWidth((Activity) context);

            LinearLayout.LayoutParams visitNumLayoutParams = (LinearLayout.LayoutParams) qaaViewHolder.visitNum.getLayoutParams();
            // The visit and reply columns each take 30% of the screen width, so on a 1080 px
            // screen each becomes 324 px wide. The params stay with the recycled row, so this
            // sizing runs only at inflation.
            visitNumLayoutParams.width = (int) (width * 0.3);
            qaaViewHolder.visitNum.setLayoutParams(visitNumLayoutParams);

            LinearLayout.LayoutParams replyNumLayoutParams = (LinearLayout.LayoutParams) qaaViewHolder.replyNum.getLayoutParams();
            replyNumLayoutParams.width = (int) (width * 0.3);
            qaaViewHolder.replyNum.setLayoutParams(replyNumLayoutParams);

            convertView.setTag(qaaViewHolder);
        }
        QaaViewHolder qaaViewHolder = (QaaViewHolder) convertView.getTag();
        Qaa qaa = (Qaa) mData.get(position);

        String solvedPrefix = qaa.isSolved() ? "【已解决】" : "【未解决】";
        String title = solvedPrefix + qaa.getTitle();
        qaaViewHolder.title.setText(title);
        qaaViewHolder.author.setText(qaa.getAuthor());

        if (!StringUtil.isEmpty(qaa.getTime())) {
            // The time string must hold an integer, because Integer.parseInt throws on any other
            // text; that number is then formatted with the given date pattern.
            qaaViewHolder.time.setText(
                    TimeUtil.formatData("yyyy-MM-dd HH:mm:ss", Integer.parseInt(qaa.getTime())));
        } else {
            // A recycled row would keep the time of the question it showed before.
            qaaViewHolder.time.setText("");
        }

        qaaViewHolder.visitNum.setText(qaa.getVisitNum());
        qaaViewHolder.replyNum.setText(qaa.getReplyNum());

        // INVISIBLE keeps the price view's space so the row does not shift. The other branch sets
        // VISIBLE again because a recycled row may have been hidden.
        if (StringUtil.isEmpty(qaa.getPriceNum())) {
            qaaViewHolder.priceNum.setVisibility(View.INVISIBLE);
        } else {
            qaaViewHolder.priceNum.setText(qaa.getPriceNum());
            qaaViewHolder.priceNum.setVisibility(View.VISIBLE);
        }
        // Loads the author photo into the round image view through the shared image loader
        // instance.
        ImageLoader.getInstance().displayImage(qaa.getAuthorPhoto(), qaaViewHolder.authorPhoto);
        return convertView;
    }

    private class QaaViewHolder {
        TextView title;
        CircleImageView authorPhoto;
        TextView author;
        TextView time;
        TextView visitNum;
        TextView replyNum;
        TextView priceNum;
    }
}
