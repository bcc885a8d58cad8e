/*
 * Binds a list of users to item_user rows, each with a name, a selection mark and an edit link.
 * getView reuses recycled rows through a ViewHolder kept in the row's tag. It rebinds both click
 * listeners on every call. The mark compares each user's id with the application's actual user. A
 * row tap changes that user and calls notifyDataSetChanged, so every visible row checks its mark
 * again.
 */
package es.zenravia.daga.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.NewUserActivity;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.fragments.FragmentUsers;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.utils.FontCache;

import java.util.ArrayList;

/**
 * Lists the account users. Tapping a row makes that user the measured (actual) user, which the
 * row marks; its edit link opens NewUserActivity for that user's token.
 */
public class UsersListAdapter extends BaseAdapter {

    /**
     * Used only to start the edit activity, so the launch goes through the fragment rather than
     * the activity.
     */
    private FragmentUsers fragment;
    private BaseAppCompatActivity context;
    /**
     * Kept as passed, not copied; getCount and getView read it on every call, so a caller's
     * changes show after notifyDataSetChanged.
     */
    private ArrayList<DGUser> users;

    public UsersListAdapter(FragmentUsers fragment, BaseAppCompatActivity context, ArrayList<DGUser> users) {
        super();
        this.fragment = fragment;
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the user's id, not from the position.
        return users.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder viewHolder;
        // Only a newly inflated row looks up its views and sets the font; a recycled row already
        // holds both in its tag.
        if (convertView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imgSelected = (ImageView) rowView.findViewById(R.id.user_selected);
            viewHolder.txtName = (TextView) rowView.findViewById(R.id.user_name);
            viewHolder.txtEdit = (TextView) rowView.findViewById(R.id.user_edit);
            viewHolder.txtName.setTypeface(FontCache.get("fonts/MyriadPro-Regular.otf", context));
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final DGUser user = users.get(position);
        viewHolder.txtName.setText(user.getName());
        // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift when
        // the selection moves.
        viewHolder.imgSelected.setVisibility(
                user.getId() == DagaApplication.getInstance().getActualUser().getId() ? View.VISIBLE : View.INVISIBLE);

        // Listeners are set again on each bind because a recycled row still holds listeners for
        // the user it showed before; each closure captures this position's user.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DagaApplication.getInstance().setActualUser(user);
                // Redraws all rows so the mark leaves the previously chosen user.
                notifyDataSetChanged();
            }
        });

        viewHolder.txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewUserActivity.class);
                intent.putExtra("token", user.getToken());
                fragment.startActivity(intent);
            }
        });

        return rowView;
    }

    /**
     * Caches the row's views so findViewById runs once per inflated row.
     */
    private static class ViewHolder {
        ImageView imgSelected;
        TextView txtName;
        TextView txtEdit;
    }
}
