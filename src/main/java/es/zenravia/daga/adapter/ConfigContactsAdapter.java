/*
 * Shows an editable list of contacts, each row with a name, an email and edit and delete icons.
 * Icon taps are not handled here. They are passed on, with the row position, to every registered
 * EditContactsListener in the order added, so the owner of the contacts list performs the edit or
 * removal. The adapter keeps the caller's list reference and never calls notifyDataSetChanged
 * itself, so the owner must refresh it after changing the list.
 */
package es.zenravia.daga.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.daga.R;
import es.zenravia.daga.model.DGContact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConfigContactsAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<DGContact> contacts;
    private List<EditContactsListener> contactsListener;

    public ConfigContactsAdapter(Activity context, ArrayList<DGContact> contacts) {
        contactsListener = new ArrayList<EditContactsListener>();
        this.context = context;
        this.contacts = contacts;
    }

    public void addEditContactsListener(EditContactsListener listener) {
        contactsListener.add(listener);
    }

    /**
     * Removes a single registration of the given listener; a listener added twice stays registered
     * once.
     */
    public void clearEditContactsListener(EditContactsListener listener) {
        contactsListener.remove(listener);
    }

    /**
     * Calls onEdit on each listener in the order added; a listener added twice is called twice.
     */
    private void fireEditContactsListener(int position) {
        Iterator<EditContactsListener> iter = contactsListener.iterator();

        while(iter.hasNext()) {
            EditContactsListener listener = iter.next();

            listener.onEdit(position);
        }
    }

    private void fireRemoveContactsListener(int position) {
        Iterator<EditContactsListener> iter = contactsListener.iterator();

        while(iter.hasNext()) {
            EditContactsListener listener = iter.next();

            listener.onRemove(position);
        }
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();
            view = context.getLayoutInflater().inflate(R.layout.item_contact, null, true);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // Position, view lookups and click listeners are reset on every call, for new and recycled
        // rows alike, so a reused row's icons report its current position rather than the one it
        // was first built for.
        viewHolder.position = position;

        viewHolder.txtName = (TextView)view.findViewById(R.id.txtName);
        viewHolder.txtEmail = (TextView)view.findViewById(R.id.txtEmail);

        viewHolder.icEdit = (ImageView)view.findViewById(R.id.icEdit);
        viewHolder.icDelete = (ImageView)view.findViewById(R.id.icDelete);

        // Appending an empty string turns the value into a String; a null name or email shows as
        // the text null.
        viewHolder.txtName.setText(contacts.get(position).getName() + "");
        viewHolder.txtEmail.setText(contacts.get(position).getEmail() + "");

        viewHolder.icEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fireEditContactsListener(position);
            }
        });

        viewHolder.icDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fireRemoveContactsListener(position);
            }
        });

        return view;
    }

    public static class ViewHolder {

        private int position;

        private TextView txtName;
        private TextView txtEmail;
        private ImageView icEdit;
        private ImageView icDelete;

        public int getPosition() {
            return position;
        }
    }

    /**
     * Implemented by the screen that owns the contacts; position is the index into the list passed
     * to the constructor.
     */
    public interface EditContactsListener {
        public void onEdit(int position);
        public void onRemove(int position);
    }
}
