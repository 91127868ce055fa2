/*
 * Lists stored profiles and lets the user pick, inspect, rename or delete one. onCreate
 * initialises the shared ProfileStore, builds the adapter from its profile list, then binds views,
 * which attaches the adapter and the back button. Tapping a row saves it as the selected profile
 * and closes the screen. Each row's edit button opens a menu leading to info, rename and delete
 * dialogs, and the rename and delete dialogs write back to the store.
 */
package com.miterio.idexpert.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.view.DialogHelper;
import app.storage.ProfileStore;

import java.util.ArrayList;
import java.util.List;

public class ServerListActivity extends AppCompatActivity {
    private ImageButton backButton;
    private RecyclerView serverListView;

    private ProfileStore profileStore;
    private ProfileAdapter adapter;
    private DialogHelper dialogs;

    private void setupBackButton() {
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
    }

    /**
     * Setup is chained: bindViews calls setupList, which calls setupBackButton. The adapter must
     * already exist by then, so onCreate creates it first.
     */
    private void bindViews() {
        backButton = findViewById(R.id.ibBack);
        serverListView = findViewById(R.id.rvServerList);
        setupList();
    }

    private void setupList() {
        serverListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        serverListView.setAdapter(adapter);
        setupBackButton();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    /**
     * The store must be initialised before getProfiles feeds the adapter.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!MainActivity.isScreenshotAllowed(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_serverlist);
        profileStore = ProfileStore.getInstance();
        profileStore.init(this);
        // The adapter keeps this list as given and replaces it only in setProfiles.
        adapter = new ProfileAdapter(this, profileStore.getProfiles());
        dialogs = new DialogHelper(this);
        bindViews();
    }

    /**
     * Adapter over the store's profiles; its dialogs write to the store and then refresh the list
     * or finish the activity.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {
        Activity activity;
        List<Profile> profiles;

        public ProfileAdapter(Activity activity, List<Profile> profiles) {
            this.activity = activity;
            this.profiles = profiles;
        }

        /**
         * Pre-fills the field with the current name. An empty trimmed name closes the dialog
         * without change; otherwise the profile is renamed, saved through updateProfile and every
         * row is redrawn.
         */
        private void showRenameDialog(Profile profile) {
            View v =
                    LayoutInflater.from(ServerListActivity.this).inflate(R.layout.dialog_edit_server_name, null);
            EditText nameInput = v.findViewById(R.id.etEditServerName);
            nameInput.setText(profile.getFullName());
            nameInput.setHint(profile.getFullName());
            dialogs.createViewDialog(
                            R.string.rename,
                            v,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        String name = nameInput.getText().toString().trim();
                                        if (name.equals("")) {
                                            dialog.dismiss();
                                            return;
                                        }
                                        profile.setFullName(name);
                                        profileStore.updateProfile(profile);
                                        adapter.notifyDataSetChanged();
                                    }
                                    dialog.dismiss();
                                }
                            })
                    .show();
        }

        /**
         * Shows the full name and serial in an info dialog with a close button.
         */
        private void showProfileInfo(final Profile profile) {
            String name = profile.getFullName();
            String sn = profile.getSn();
            dialogs.showInfoDialog(
                    name,
                    sn,
                    R.string.close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        /**
         * Asks to confirm deletion by name. On yes it removes the profile, then reloads the list
         * from the store, or closes the screen when no profiles remain.
         */
        private void confirmDelete(final Profile profile) {
            String message = getResources().getString(R.string.delete_token, profile.getFullName());
            dialogs.showConfirm(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                profileStore.removeProfile(profile);
                                if (profileStore.getProfileCount() != 0) {
                                    adapter.setProfiles(profileStore.getProfiles());
                                } else {
                                    finish();
                                }
                            }
                            dialog.dismiss();
                        }
                    });
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view =
                    getLayoutInflater().inflate(R.layout.item_server_list, viewGroup, false);
            return new ProfileViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }

        /**
         * Swaps in a new list and redraws every row.
         */
        public void setProfiles(List<Profile> profiles) {
            this.profiles = profiles;
            notifyDataSetChanged();
        }

        /**
         * Menu items are positional: device token, edit and delete map to which 0, 1 and 2 in the
         * click handler, so add or reorder them in both places.
         */
        private void showProfileMenu(Profile profile) {
            List<String> menus = new ArrayList<>();
            String device_token = getResources().getString(R.string.device_token);
            String edit = getResources().getString(R.string.edit);
            String delete = getResources().getString(R.string.delete);
            menus.add(device_token);
            menus.add(edit);
            menus.add(delete);
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity);
            builder.setItems(
                    menus.toArray(new String[menus.size()]),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    showProfileInfo(profile);
                                    break;
                                case 1:
                                    showRenameDialog(profile);
                                    break;
                                case 2:
                                    confirmDelete(profile);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            builder.show();
        }

        /**
         * Each row shows name:shortSn, in red when the profile has a nonzero reset date. Listeners
         * are set on every bind so that a recycled holder acts on its current profile.
         */
        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int i) {
            final Profile profile = profiles.get(i);
            String sn = profile.getShortSn();
            String fullSn = profile.getFullName() + ":" + sn;
            holder.nameText.setText(fullSn);
            if (profile.getResetDate() != 0) {
                holder.nameText.setTextColor(getResources().getColor(R.color.cancel_red, null));
            } else {
                holder.nameText.setTextColor(getResources().getColor(R.color.colorPrimaryDark, null));
            }
            // The current profile is matched by UUID, so getSelectedProfile must be non-null
            // whenever this list has rows. Both branches set a color because holders are recycled.
            if (profile.getUuid().equals(profileStore.getSelectedProfile().getUuid())) {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.select, null));
            } else {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.white, null));
            }
            holder.editButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showProfileMenu(profile);
                        }
                    });
            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Choosing a row makes it the selected profile and returns to the
                            // caller.
                            profileStore.saveSelectedProfile(profile);
                            finish();
                        }
                    });
            // The push-off icon is visible only when push is disabled for the profile.
            if (profile.isEnablePush()) {
                holder.pushOffIcon.setVisibility(View.GONE);
            } else {
                holder.pushOffIcon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Caches the name text, edit button and push-off icon of one row.
         */
        public class ProfileViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            ImageButton editButton;
            ImageView pushOffIcon;

            public ProfileViewHolder(View item) {
                super(item);

                nameText = item.findViewById(R.id.tvServerName);
                editButton = item.findViewById(R.id.ibEditServerName);
                pushOffIcon = item.findViewById(R.id.ivPushOff);
            }
        }
    }
}
