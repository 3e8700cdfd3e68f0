/*
 * Backs a message list with five parallel lists (title, icon code, time, summary, id) that must
 * stay the same length and aligned by index. Entries are stored oldest first and shown newest
 * first, so getView reads storage index count-1-position. The icon list holds codes that index
 * imgrsc, not resource ids. putEntry appends to every list and deleteItem removes from every list,
 * keeping them aligned.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevel.init.R;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

class MySimpleArrayAdapter extends BaseAdapter {
    private final Context context;
    /**
     * values, times, icon, resume and id are parallel: each add or remove must touch all five at
     * the same index.
     */
    private final ArrayList<String> values;
    private final ArrayList<String> times;
    private ArrayList<Integer> icon;
    private ArrayList<String> resume;
    private ArrayList<Integer> id;
    /**
     * Storage indices passed to deleteItem, in call order.
     */
    private ArrayList<Integer> toDelete;


    public MySimpleArrayAdapter(Context context){
        this.context = context;
        values = new ArrayList<>();
        times = new ArrayList<>();
        icon = new ArrayList<>();
        resume = new ArrayList<>();
        id = new ArrayList<>();
        toDelete = new ArrayList<>();

    }

    /**
     * Copies element by element, sized by values; each other list must have at least that many
     * entries or get throws IndexOutOfBoundsException. Later changes to the caller's lists do not
     * reach the adapter.
     */
    public MySimpleArrayAdapter(Context context, ArrayList<String> values, ArrayList<Integer> img, ArrayList<String> time, ArrayList<String> resume, ArrayList<Integer> id) {
        super();
        this.context = context;
        this.values = new ArrayList<>();
        this.times = new ArrayList<>();
        this.icon = new ArrayList<>();
        this.resume = new ArrayList<>();
        this.id = new ArrayList<>();
        this.toDelete = new ArrayList<>();

        int len = values.size();
        for(int i=0; i<len; i++){
            this.values.add(values.get(i));
            this.icon.add(img.get(i));
            this.times.add(time.get(i));
            this.resume.add(resume.get(i));
            this.id.add(id.get(i));
        }
    }

    /**
     * These accessors take a storage index, not a list position: getTitle(0) is the oldest entry,
     * shown at the bottom.
     */
    String getTitle (int i){
        return values.get(i);
    }
    String getTime (int i){
        return times.get(i);
    }
    String getResume (int i){
        return resume.get(i);
    }
    int getIcon (int i){
        // Returns a drawable resource id; a code outside imgrsc throws
        // ArrayIndexOutOfBoundsException here, while getView ignores it.
        return imgrsc[icon.get(i)];
    }

    int getId(int i){
        return  id.get(i);
    }

    /**
     * Appended last, so the new entry appears at the top of the list.
     */
    public void putEntry(String title, int icon, String time, String resume, int id){
        values.add(title);
        this.icon.add(icon);
        this.times.add(time);
        this.resume.add(resume);
        this.id.add(id);
    }
    
    /**
     * pos is a storage index; a caller holding a list position must first convert it with
     * count-1-position. Later entries shift down by one.
     */
    public void deleteItem(int pos){
        values.remove(pos);
        times.remove(pos);
        icon.remove(pos);
        resume.remove(pos);
        id.remove(pos);
        toDelete.add(pos);
    }

    /**
     * Icon code table with 23 entries, codes 0 to 22; code 22 is the cafe icon. Code order must
     * match the table in NewsFragment.
     */
    final int[] imgrsc =  new int[]{
            R.drawable.message_emoji_1,
            R.drawable.message_emoji_2,
            R.drawable.message_emoji_6,
            R.drawable.message_emoji_7,
            R.drawable.message_emoji_8,
            R.drawable.message_emoji_9,
            R.drawable.message_emoji_10,
            R.drawable.message_emoji_11,
            R.drawable.message_emoji_12,
            R.drawable.message_emoji_13,
            R.drawable.message_emoji_15,
            R.drawable.message_emoji_16,
            R.drawable.message_emoji_18,
            R.drawable.message_emoji_19,
            R.drawable.message_emoji_20,
            R.drawable.message_emoji_23,
            R.drawable.message_emoji_24,
            R.drawable.message_emoji_25,
            R.drawable.message_emoji_28,
            R.drawable.message_emoji_32,
            R.drawable.message_emoji_34,
            R.drawable.message_emoji_35,
            R.drawable.icon_cafe_app_melbevel
    };

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers read fields through the index accessors.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The list position is returned, not the message id; the message id goes into the row's
        // message_id TextView.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
        // entries are shown newest first
        int last = getCount() - 1 - position;

        // With five entries, position 0 reads index 4 and position 4 reads index 0.
        TextView title = (TextView) rowView.findViewById(R.id.Title);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        TextView textView = (TextView)rowView.findViewById(R.id.time);

        title.setText(values.get(last));
        textView.setText(times.get(last));
        // INVISIBLE keeps the time's layout space while hiding it.
        textView.setVisibility(View.INVISIBLE);
        EmojiconTextView emojiconTextView = (EmojiconTextView) rowView.findViewById(R.id.resume);
        emojiconTextView.setText(resume.get(last));

        TextView idtxt = (TextView) rowView.findViewById(R.id.message_id);
        idtxt.setText(id.get(last).toString());

        // A code outside imgrsc leaves the layout's default image instead of failing the row.
        try{
            imageView.setImageResource(imgrsc[icon.get(last)]);
        }catch (Exception e){
        }

        return rowView;
    }
}
