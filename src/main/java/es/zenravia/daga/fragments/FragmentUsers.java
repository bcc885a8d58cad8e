/*
 * Shows the user list: each time the fragment resumes, a background task copies the logged-in
 * user's list of users, adds that user, sorts the result by id and hands it to the list view on
 * the UI thread. A progress overlay is shown from the task's pre-execute step until its
 * post-execute step. The add button opens the new-user screen and the menu item opens the password
 * update screen. Both go through the activity field that the base class sets in onAttach.
 */
package es.zenravia.daga.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.NewUserActivity;
import es.zenravia.daga.activities.UpdatePwdActivity;
import es.zenravia.daga.adapter.UsersListAdapter;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.task.base.FewlapsAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentUsers extends BaseFragment {

    private ListView lvUsers;
    /**
     * Starts empty so the size check in the UI runnable works before the first load. A later load
     * replaces the list rather than adding to it.
     */
    private ArrayList<DGUser> users = new ArrayList<>();
    private UsersListAdapter mAdapter;


    private RelativeLayout progressBar;
    private ImageButton btnAddUser;

    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentUsers newInstance() {
        FragmentUsers fragment = new FragmentUsers();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_users, container, false);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the edit_pwd
        // item never appears.
        setHasOptionsMenu(true);

        super.setUpToolbar(getString(R.string.title_users));

        // Must run before initListeners, which reads btnAddUser.
        initComponents(view);
        initListeners();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_users, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.edit_pwd:
                // Open password update screen
                Intent intent = new Intent(activity, UpdatePwdActivity.class);
                activity.startActivity(intent);
                return true;
        }

        // Any other item id is left to the base handling.
        return super.onOptionsItemSelected(item);
    }

    private void initComponents(View view) {
        lvUsers = (ListView) view.findViewById(R.id.lvUsers);

        progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);

        btnAddUser = (ImageButton) view.findViewById(R.id.btnAddUser);
    }

    private void initListeners() {
        btnAddUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NewUserActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load users
        populateListTask loadTask = new populateListTask();
        // Newer platforms run the task on the pool executor. Older ones fall back to plain
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute((Void) null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //region ASync Tasks
    private class populateListTask extends FewlapsAsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Load users
            final DGUser currentUser = DagaApplication.getInstance().getUserData();
            // Stays null if there is no logged-in user, or if getUsers() throws or is not an
            // ArrayList. The exception is caught below and the previous list is kept.
            ArrayList<DGUser> loaded = null;
            try {
                if (currentUser != null) {
                    // Copying the list means adding the current user below does not change the
                    // list held by currentUser. ArrayList.clone is shallow, so the DGUser objects
                    // are shared.
                    loaded = (ArrayList<DGUser>) currentUser.getUsers().clone();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Add this user
            if (loaded != null) loaded.add(currentUser);

            // Sort users
            if (loaded != null) Collections.sort(loaded, new Comparator<DGUser>() {
                @Override
                public int compare(DGUser user, DGUser user2) {
                    // Sorts ascending by id. For example, ids 7, 2, 5 end up as 2, 5, 7.
                    return (user.getId() < user2.getId() ? -1 : 1);
                }
            });

            final ArrayList<DGUser> loadedUsers = loaded;
            // View changes are posted to the UI thread because doInBackground runs off it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null load leaves the list from the previous load, or the initial empty
                    // one, in place.
                    if (loadedUsers != null) {
                        users = loadedUsers;
                    }
                    if (users != null && users.size() > 0) {
                        lvUsers.setVisibility(View.VISIBLE);

                        // A fresh adapter is built on each load instead of updating the old one.
                        mAdapter = new UsersListAdapter(FragmentUsers.this, activity, users);
                        lvUsers.setAdapter(mAdapter);
                    }else{
                        lvUsers.setVisibility(View.GONE);
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
        }
    }
    //endregion
}
