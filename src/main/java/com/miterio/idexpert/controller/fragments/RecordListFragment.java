/*
 * Shows the stored push history as a scrolling list that grows in pages of twenty. Each resume
 * initializes the PushHistory singleton, reads all records into the records field and installs a
 * new RecordAdapter holding the first slice. When scrolling settles, a delayed task appends the
 * next slice from that same list. Tapping a row opens RecordSIActivity with that record, and the
 * remove button clears the store after a yes/no dialog and rebuilds the list. onCreateView must
 * run before onResume, because it binds the views and creates the DialogHelper that later steps
 * use.
 */
package com.miterio.idexpert.controller.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.PushHistory;
import com.miterio.idexpert.R;
import com.miterio.idexpert.controller.RecordSIActivity;
import com.miterio.idexpert.model.data.Constants;
import com.miterio.idexpert.model.data.PushData;
import com.miterio.idexpert.model.view.DialogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordListFragment extends Fragment {
    /**
     * Fetched again in initRecordStore on each resume; it supplies the records list and is the
     * target of clearRecords.
     */
    private PushHistory recordStore;
    private RecyclerView recordList;
    private ImageButton removeButton;
    /**
     * Records read from the store in setupRecordList; sliceRecords pages through this list, so it
     * must be assigned before any slice is taken.
     */
    private List<PushData> records;

    private RecordAdapter adapter;
    private Activity activity;
    private DialogHelper dialogHelper;
    /**
     * Bound to the main looper so the delayed page loads run on the UI thread, where the adapter
     * may be changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last accepted row tap in milliseconds, shared by every row, so a tap on any row
     * within a second of the last accepted one is ignored.
     */
    private long lastClickTime = 0;

    /**
     * Set up remove button to clear all records
     */
    private void setupRemoveButton() {
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getResources().getString(R.string.remove_all_record);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Clearing the store alone would leave the old adapter on screen;
                            // setupRecordList re-reads the emptied store and installs a fresh
                            // adapter.
                            recordStore.clearRecords();
                            setupRecordList();
                        }
                        dialog.dismiss();
                    }
                };

                dialogHelper.showYesNoDialog(message, listener);
            }
        });
    }

    /**
     * Check if there are any records available to display.
     */
    private boolean hasRecords() {
        // Because the slice is the first twenty entries, this is true exactly when records holds
        // at least one entry; it reads the records field, so setupRecordList assigns that first.
        return sliceRecords(0, 20).size() > 0;
    }

    /**
     * Setup the record RecyclerView.
     */
    private void setupRecordList() {
        records = recordStore.getRecords();
        recordList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // The first page covers indexes 0 to 19; with 7 stored records the adapter starts with 7
        // items.
        adapter = new RecordAdapter(activity, sliceRecords(0, 20), hasRecords());
        recordList.setAdapter(adapter);
        // Each resume calls this again. Removing earlier listeners keeps a single one, since every
        // extra listener would load one more page on each idle.
        recordList.clearOnScrollListeners();
        recordList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Half a second after scrolling stops, the next twenty indexes after the current
                // item count are appended. The count is read when the task runs. Example: with 45
                // records, successive idles add 20 items (20 to 39), then 5, then nothing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRecordPage(adapter.getItemCount(), adapter.getItemCount() + 20);
                        }
                    }, 500);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Initialize the local record store.
     */
    private void initRecordStore() {
        // init runs on every resume with the current activity before the records are read.
        recordStore = PushHistory.getInstance();
        recordStore.init(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        initRecordStore();
        setupRecordList();
    }

    private void bindViews(View root) {
        recordList = root.findViewById(R.id.rvRecord);
        removeButton = root.findViewById(R.id.ibRemove);
        setupRemoveButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_record, container, false);

        // The host activity is kept for the adapter, the layout manager and the dialogs.
        activity = getActivity();
        dialogHelper = new DialogHelper(this.activity);
        bindViews(view);
        return view;
    }

    /**
     * Load a range of records into the RecyclerView adapter.
     */
    private void loadRecordPage(int offset, int end) {
        List<PushData> newRecords = sliceRecords(offset, end);
        // An empty slice still reaches appendItems as null, which adds nothing but refreshes the
        // list.
        if (newRecords.size() > 0) {
            adapter.appendItems(newRecords, false);
        } else {
            adapter.appendItems(null, false);
        }
    }

    /**
     * Extract a subset of records based on offset and end.
     *
     * @param offset The starting index.
     * @param end    The ending index exclusive.
     */
    private List<PushData> sliceRecords(int offset, int end) {
        // Indexes past the end of records are skipped. An offset beyond the size, or an offset not
        // below end, gives an empty list rather than an exception.
        List<PushData> pageRecords = new ArrayList<>();

        // Example: offset 18, end 38 and 25 records take indexes 18 to 24, giving seven items.
        for (int i = offset; i < end; i++) {
            if (i < records.size())
                pageRecords.add(records.get(i));
        }

        return pageRecords;
    }

    /**
     * Adapter for displaying record list in RecyclerView.
     */
    private class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {
        Activity activity;
        /**
         * The list built by sliceRecords; appendItems grows it in place, so getItemCount follows
         * every appended page.
         */
        List<PushData> items;

        public RecordAdapter(Activity activity, List<PushData> items, boolean nextPage) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public void onBindViewHolder(final RecordViewHolder holder, int position) {
            final PushData record = items.get(position);
            String title;
            String status;
            Drawable icon = null;

            title = record.getTitle(activity) + "-" + record.getAcct();
            status = record.getStatus();
            // The four known status strings each pick an icon, a translated label and a text
            // color. Any other value keeps its raw text and no icon is set.
            if (status.equals("confirm")) {
                icon = getResources().getDrawable(R.drawable.push_confirm, null);
                status = getResources().getString(R.string.record_status_comfirm);
                holder.statusView.setTextColor(Color.parseColor("#2CCC9A"));
            } else if (status.equals("cancel")) {
                icon = getResources().getDrawable(R.drawable.push_cancel, null);
                status = getResources().getString(R.string.record_status_cancel);
                holder.statusView.setTextColor(Color.parseColor("#FB3E53"));
            } else if (status.equals("timeout") || status.equals("not arrived")) {
                icon = getResources().getDrawable(R.drawable.record_timeout, null);
                // Both "timeout" and "not arrived" use the timeout icon and gray text but get
                // different labels.
                if (status.equals("not arrived"))
                    status = getString(R.string.record_status_not_arrived);
                else
                    status = getString(R.string.record_status_timeout);
                holder.statusView.setTextColor(Color.parseColor("#9FA0A0"));
            }
            // getReceiveTime is treated as milliseconds since the epoch and shown in the device's
            // default time zone.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getReceiveTime()));
            holder.timeView.setText(time);
            if (icon != null)
                holder.iconView.setImageDrawable(icon);

            holder.titleView.setText(title);
            holder.statusView.setText(status);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTime = System.currentTimeMillis();
                    long clickTimeDiff = currentTime - lastClickTime;

                    // Example: with the last accepted tap at 5000 ms, a tap at 5600 gives 600 and
                    // is dropped, while a tap at 6200 gives 1200 and opens the record. A
                    // difference of zero or less passes.
                    if (0 < clickTimeDiff && clickTimeDiff < 1000) {
                        return;
                    }
                    lastClickTime = currentTime;

                    Bundle bundle = new Bundle();
                    // The record travels as a Serializable extra under "selectRecord", so PushData
                    // has to stay serializable.
                    bundle.putSerializable("selectRecord", record);

                    Intent intent = new Intent(activity, RecordSIActivity.class);
                    intent.putExtras(bundle);

                    // Starting through the fragment sends the result back to this fragment under
                    // the RECORD_ITEM request code.
                    RecordListFragment.this.startActivityForResult(intent, Constants.RECORD_ITEM);
                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_no);
                }
            });
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View recordView = getLayoutInflater()
                    .inflate(R.layout.item_record_list, parent, false);
            return new RecordViewHolder(recordView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Append record items to the adapter.
         *
         * @param moreItems The additional items to append.
         * @param reset     Not used.
         */
        public void appendItems(List<PushData> moreItems, boolean reset) {
            if (moreItems != null) {
                items.addAll(moreItems);
            }
            // Every row is redrawn, even when nothing was added.
            notifyDataSetChanged();
        }

        public class RecordViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView statusView;
            TextView timeView;

            public RecordViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.ivStatus);
                titleView = itemView.findViewById(R.id.tvStatusTitle);
                statusView = itemView.findViewById(R.id.tvStatus);
                timeView = itemView.findViewById(R.id.tvServerTime);
            }
        }
    }
}
