/*
 * Fills each list row from one CompanionUtilServerData entry: getView reuses or inflates a row,
 * then writes the entry's name and a status text into two text views. The layout, view ids and
 * strings are looked up by name at run time through the R_ helpers, using the context kept at
 * construction.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows come from mItems, the same list object handed to the superclass, so position indexes that
 * list directly.
 */
public class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData>
{
    private static final String TAG = CompanionUtilServerListAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<CompanionUtilServerData> mItems;

    /**
     * textViewResourceId goes only to the superclass; getView inflates its own layout by name
     * instead.
     */
    CompanionUtilServerListAdapter(Context context, int textViewResourceId,
            ArrayList<CompanionUtilServerData> items)
    {
        super(context, textViewResourceId, items);
        mItems = items;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = convertView;
        // A recycled row is reused as it is; only without one is a row inflated, not attached to
        // parent because the list view attaches it itself.
        if (itemView == null)
        {
            itemView = mInflater.inflate(R_layout("companionutil_layout_column"),
                    parent, false);
        }

        CompanionUtilServerData item = mItems.get(position);
        // A null entry leaves the returned row untouched, so a recycled row then keeps the texts
        // it had before.
        if (item != null)
        {
            CompanionUtilLogUtil.d(TAG, "getView pos=" + position + " item.getName="
                    + item.getName());
            TextView name = (TextView) itemView.findViewById(R_id(
                "com_ralverio_companionutil_id_column_name"));
            name.setText(item.getName());
            TextView status = (TextView) itemView.findViewById(R_id(
                "com_ralverio_companionutil_id_column_status"));
            // Only status 1 and 2 have a text. Any other value clears the status view, so a
            // recycled row does not keep the text of the row it last showed.
            switch (item.getStatus())
            {
                case 1:
                    status.setText(mContext.getResources().getString(R_string(
                        "com_ralverio_companionutil_msg_comp_running")));
                    break;
                case 2:
                    status.setText(mContext.getResources().getString(R_string(
                        "com_ralverio_companionutil_msg_comp_rest")));
                    break;
                default:
                    status.setText("");
                    break;
            }
        }

        return itemView;
    }

    /**
     * Resolves a view id by name; R_layout and R_string below do the same for the layout and
     * string types.
     */
    private int R_id(String resorce)
    {
        return CompanionUtilResource.getResourceId(mContext, "id", resorce);
    }

    private int R_layout(String resorce)
    {
        return CompanionUtilResource.getResourceId(mContext, "layout", resorce);
    }

    private int R_string(String resorce)
    {
        return CompanionUtilResource.getResourceId(mContext, "string", resorce);
    }
}
