/*
 * Shows the details of one stored push record, passed in as the Serializable extra "selectRecord",
 * with a back button that closes the screen. onCreate loads the record before bindViews, because
 * bindViews ends by calling showRecord, which needs both the views and the record. showRecord
 * turns the stored status into an icon, a colour, a localized label and one or two time lines.
 */
package com.miterio.idexpert.controller;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.data.PushData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordSIActivity extends AppCompatActivity {
    private TextView titleView;
    private TextView messageView;
    private TextView statusView, serverTimeView;
    private ImageView statusImage;
    private ImageButton backButton;
    private PushData pushRecord;

    private void bindViews() {
        messageView = findViewById(R.id.tvRecordMessage);
        serverTimeView = findViewById(R.id.tvServerTime);
        statusView = findViewById(R.id.tvStatus);
        statusImage = findViewById(R.id.ivStatus);
        backButton = findViewById(R.id.ibBack);
        titleView = findViewById(R.id.tvTitle);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Must stay after the findViewById calls and after loadRecord has set pushRecord.
        showRecord();
    }

    private void loadRecord() {
        Bundle bundle = getIntent().getExtras();
        // Reads the record that the caller put into the intent extras.
        pushRecord = (PushData) bundle.getSerializable("selectRecord");
    }

    /**
     * Only "confirm", "cancel", "timeout" and "not arrived" are mapped. Any other status is shown
     * as its raw text, with no icon change and empty time text. Confirm and cancel show both the
     * received and the checked time, while timeout and not-arrived show only the received time.
     * Both times are epoch milliseconds, formatted in the device time zone as "yyyy-MM-dd
     * HH:mm:ss".
     */
    private void showRecord() {
        String status = pushRecord.getStatus();
        Drawable iconDrawable = null;
        String serverTimeText = "";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String checkTimeText = simpleDateFormat.format(new Date(pushRecord.getCheckTime()));
        String receiveTimeText = simpleDateFormat.format(new Date(pushRecord.getReceiveTime()));

        if (status.equals("confirm")) {
            iconDrawable = getResources().getDrawable(R.drawable.push_confirm, null);
            statusView.setTextColor(Color.parseColor("#2CCC9A"));
            if (pushRecord.isManual()) {
                status = getString(R.string.record_status_manually_confirm);
            } else {
                status = getString(R.string.record_status_comfirm);
            }
            serverTimeText = getString(R.string.receive_time, receiveTimeText) + "\n" + getString(R.string.check_time, checkTimeText);

        } else if (status.equals("cancel")) {
            iconDrawable = getResources().getDrawable(R.drawable.push_cancel, null);
            statusView.setTextColor(Color.parseColor("#FB3E53"));
            if (pushRecord.isManual()) {
                status = getString(R.string.record_status_manually_cancel);
            } else {
                status = getString(R.string.record_status_cancel);
            }
            serverTimeText = getString(R.string.receive_time, receiveTimeText) + "\n" + getString(R.string.check_time, checkTimeText);

        } else if (status.equals("timeout") || status.equals("not arrived")) {
            iconDrawable = getResources().getDrawable(R.drawable.record_timeout, null);
            statusView.setTextColor(Color.parseColor("#9FA0A0"));
            // "not arrived" has a single label, whatever the manual flag says.
            if (status.equals("not arrived")) {
                status = getString(R.string.record_status_not_arrived);
            } else if (pushRecord.isManual()) {
                status = getString(R.string.record_status_manually_timeout);
            } else {
                status = getString(R.string.record_status_timeout);
            }
            serverTimeText = getString(R.string.receive_time, receiveTimeText);
        }

        titleView.setText(pushRecord.getTitle(this));
        messageView.setText(pushRecord.getLocalizable(this, false));
        if (iconDrawable != null) {
            statusImage.setImageDrawable(iconDrawable);
        }
        statusView.setText(status);
        serverTimeView.setText(serverTimeText);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainActivity.isScreenshotAllowed(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_record_si);

        loadRecord();
        bindViews();
    }
}
