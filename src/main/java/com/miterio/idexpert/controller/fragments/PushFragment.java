/*
 * This fragment shows one pending push approval request with a one-second countdown and lets the
 * user confirm or cancel it with buttons or a fingerprint. The chosen answer is posted to the
 * push's URL. When no push is active, it shows either the newest stored push record or a prompt to
 * enable push for the selected profile. onCreateView initialises the stores, and loadPendingPush
 * reads the current push and passes it to handlePushData. From there, sendPushAction,
 * sendPendingAction, recordPushStatus and resetUi run in turn. Much state lives in fields:
 * pushData, profile, pendingAction, the countdown values and the timer that loadPendingPush
 * creates.
 */
package com.miterio.idexpert.controller.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert.R;
import com.miterio.idexpert.controller.MainActivity;
import com.miterio.idexpert.controller.RegisterActivity;
import com.miterio.idexpert.controller.ServerListActivity;
import com.miterio.idexpert.model.data.Constants;
import com.miterio.idexpert.model.data.Profile;
import com.miterio.idexpert.model.data.PushData;
import com.miterio.idexpert.model.util.ConnectivityUtil;
import com.miterio.idexpert.model.util.DelayedTask;
import com.miterio.idexpert.model.util.FingerprintAuthenticator;
import com.miterio.idexpert.model.util.FingerprintListener;
import com.miterio.idexpert.model.util.JsonRequestTask;
import com.miterio.idexpert.model.util.LocationHelper;
import com.miterio.idexpert.model.util.PushRegistrar;
import com.miterio.idexpert.model.util.ResultListener;
import com.miterio.idexpert.model.view.CheckView;
import com.miterio.idexpert.model.view.DialogHelper;
import com.miterio.idexpert.model.view.ProgressCircleView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.AuthManager;
import app.storage.ProfileStore;
import app.storage.PushHistory;
import app.storage.PushRecordStore;

/**
 * The fragment is its own click handler, ResultListener and FingerprintListener. Replies from
 * JsonRequestTask and events from FingerprintAuthenticator all arrive in the methods of this
 * class.
 */
public class PushFragment extends Fragment implements View.OnClickListener, ResultListener, FingerprintListener {

    private ImageButton registerButton;
    private TextView serverNameText;
    private TextView pushTitleText, pushInfoText, tipText, timeRecordText, pressFingerTitleText;
    private Button yesButton, noButton, fingerNoButton, enablePushButton, tryToGetPushButton;
    private ImageView pressFingerIcon, recordStatusIcon;
    private CheckView confirmView;

    private LinearLayout manualArea;
    private ConstraintLayout pushTitleArea;
    private ProgressCircleView progressView;
    private RelativeLayout pushBar;

    private ProgressBar loadingBar;
    private ImageView logoView;

    /**
     * Created only in startManualVerification and null until then, which is why onPause and
     * showMatchFailedDialog check it before use.
     */
    private FingerprintAuthenticator fingerprintHelper;
    private DialogHelper dialogHelper;
    private ProfileStore profileStore;
    private PushHistory pushHistory; //記錄歷史資訊
    private PushRecordStore pendingPushStore; //記錄現在資訊
    private AuthManager settingsStore;
    private PushData pushData;//推播來的資訊
    private Profile profile;

    private Activity hostActivity;
    /**
     * onResume reads this to choose between showPushRecord and simply re-centring the info text.
     * fetchUnverifiedPush also reads it to hide and restore recordStatusIcon around its request.
     */
    private static Boolean hasPushRecords = false;

    /**
     * Set to confirm or cancel just before sendPushAction. sendPendingAction reads it once the
     * server replies, and onResume treats a non-null value as a push still being handled.
     */
    private String pendingAction;//用戶選的action

    /**
     * The countdown is counted in one-second ticks. showProgressView copies both values into each
     * new ProgressCircleView, so they must be set before the circle is rebuilt.
     */
    private int maxProgress = 0;
    private int remainingProgress = 0;

    /**
     * Runs once per tick through countdownTimer. Each tick lowers remainingProgress by one and
     * updates the circle. At zero it records a timeout, tells the push no action was taken, and
     * shows a dialog whose button restores the idle screen. Otherwise it schedules itself again
     * one second later.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The tick can fire after this fragment no longer passes isAdded(); it then stops the
            // timer instead of touching views.
            if(!isAdded()) {
                countdownTimer.cancel();
                return;
            }
            remainingProgress--;
            progressView.setProgress(remainingProgress);

            // Starting from 3, the ticks show 2 and 1, and the third tick reaches 0 and enters
            // this branch, about three seconds after start.
            if(remainingProgress < 1) {
                countdownTimer.cancel();
                // The status is written first because recordPushStatus needs pushData.
                // Notifications are then cleared and the push told of the timeout.
                recordPushStatus("timeout");
                cancelNotifications();
                pushData.sendTimeoutNoAction();
                pendingPushStore.setCurrentPush(null);
                String message = getResources().getString(R.string.record_status_timeout);
                dialogHelper.showDialog(message, (dialog, which) -> {
                    yesButton.setVisibility(View.GONE);
                    noButton.setVisibility(View.GONE);
                    pressFingerIcon.setVisibility(View.INVISIBLE);
                    pressFingerTitleText.setVisibility(View.INVISIBLE);
                    fingerNoButton.setVisibility(View.INVISIBLE);
                    resetUi();
                });
            }else {
                countdownTimer.startDelayed(1000);
            }
        }
    };
    /**
     * Built in loadPendingPush, so the tick task, resetUi and sendPushAction rely on
     * loadPendingPush having run in onCreateView before them.
     */
    private DelayedTask countdownTimer;

    private int logoTapCount = 0;

    /**
     * Time of the last accepted click, used by onClick to drop repeated taps.
     */
    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = getLayoutInflater().inflate(R.layout.fragment_push_si, container, false);

        hostActivity = getActivity();
        bindViews(rootView);

        dialogHelper = new DialogHelper(hostActivity);

        // Each store is a singleton that is initialised with the activity here. All four must be
        // ready before loadPendingPush reads from them below.
        profileStore = ProfileStore.getInstance();
        profileStore.init(hostActivity);

        pushHistory = PushHistory.getInstance();
        pushHistory.init(hostActivity);

        pendingPushStore = PushRecordStore.getInstance();
        pendingPushStore.init(hostActivity);

        settingsStore = AuthManager.getInstance();
        settingsStore.init(hostActivity);

        // Besides showing a pending push, this also creates countdownTimer, which the click and
        // reset paths need.
        loadPendingPush();

        return rootView;
    }

    @Override
    public void onRequestFinished() {
        // Only the spinner is stopped here. Buttons and text are left as the success or error path
        // set them.
        loadingBar.setVisibility(View.GONE);
        loadingBar.setIndeterminate(false);
    }

    @Override
    public void onEmptyResult() {
        // An empty reply while push is not yet enabled is treated as a failed registration:
        // dismissing clears the pending flag and redraws the enable prompt. If push is already
        // enabled, nothing happens.
        Profile selectedProfile = profileStore.getSelectedProfile();

        if(!selectedProfile.isEnablePush()) {
            dialogHelper.showDialog(R.string.register_no_response, (dialog, which) -> {
                selectedProfile.setSandEnablePush(false);
                profileStore.updateProfile(selectedProfile);

                showEnablePushState();

            }, false);
        }
    }

    @Override
    public void onHttpError() {
        // If a push is still pending, the failed send is recorded as a timeout and the cancel
        // animation plays, which ends in resetUi. Otherwise the enable prompt is redrawn.
        dialogHelper.showDialog(R.string.push_request_timeout, (dialog, which) -> {
            if(pendingPushStore.getCurrentPush() != null) {
                recordPushStatus("timeout");
                playResultAnimation("cancel");
            }else {
                showEnablePushState();
            }
        }, false);
    }

    /**
     * Parse errors cause no change on screen here.
     */
    @Override
    public void onParseError(String classType) {
    }

    @Override
    public void onServerError(int errCode, String message) {
        // Shows the server's code and message. The dismiss action depends on whether the selected
        // profile already has push enabled. If it does not, the pending registration flag is
        // cleared. If it does, the current push is recorded as cancelled.
        Profile selectedProfile = profileStore.getSelectedProfile();

        if(!selectedProfile.isEnablePush()) {

            showConfirmDialog(String.valueOf(errCode), message, (dialog, which) -> {
                selectedProfile.setSandEnablePush(false);
                profileStore.updateProfile(selectedProfile);

                showEnablePushState();
            });

        } else {
            showConfirmDialog(String.valueOf(errCode), message, (dialog, which) -> {
                recordPushStatus("cancel");
                playResultAnimation("cancel");
                dialog.dismiss();
            });

        }
    }

    @Override
    public void onError(int errorCode, CharSequence message) {
        // codes -1 and 5 (canceled) are not shown to the user
        if(errorCode != -1 && errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            pressFingerTitleText.setText(message);
        }
    }

    /**
     * Failure and help messages only replace the prompt text. Neither one sends an action or stops
     * the countdown.
     */
    @Override
    public void onFailed(String message) {
        pressFingerTitleText.setText(message);
    }

    @Override
    public void onHelp(int helpCode, CharSequence message) {
        pressFingerTitleText.setText(message);
    }

    @Override
    public void onSucceeded(FingerprintManager.AuthenticationResult result) {
        // A matched fingerprint has the same effect as pressing Yes: confirm data is built from
        // the profile's push key and the last known location.
        pendingAction = "confirm";
        sendPushAction(pushData.getUrl(), pushData.confirmData(profile.getPushKey(), LocationHelper.getLastLocation(hostActivity)));
    }

    @Override
    public void onClick(View view) {

        // Taps less than 1000 ms after the last accepted one are dropped, while a dt of 0 or below
        // passes. For example, taps at 10000 and 10400 ms give a dt of 400, so the second is
        // ignored and lastClickTime stays 10000.
        long currentTime = System.currentTimeMillis();
        long dt = currentTime - lastClickTime;

        if(0 < dt && dt < 1000) {
            return;
        }
        lastClickTime = currentTime;

        switch (view.getId()) {

            case R.id.btnYes:
                pendingAction = "confirm";
                sendPushAction(pushData.getUrl(), pushData.confirmData(profile.getPushKey(), LocationHelper.getLastLocation(hostActivity)));
                break;

            // There is no break here: after fingerprint listening stops, control falls through to
            // the btnNo case and sends the cancel.
            case R.id.btnFingerNo:
                fingerprintHelper.cancelAuthentication();
            case R.id.btnNo:
                pendingAction = "cancel";
                sendPushAction(pushData.getUrl(), pushData.cancelData());
                break;

            case R.id.btnEnablePush:
                enablePush();
                break;
            case R.id.btnTryToGetPush:

                // A manual fetch needs a network. retrieveStoredPushId then reads the saved push
                // id before querying the server.
                if(ConnectivityUtil.isNetworkAvailable(hostActivity)) {
                    retrieveStoredPushId();
                }else {
                    showErrorMessage(R.string.open_internet_connection);
                }
                break;
            case R.id.ibRegister:
                Intent registerIntent = new Intent(hostActivity, RegisterActivity.class);
                startActivityForResult(registerIntent, Constants.REGISTER);
                hostActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_no);
                break;
            case R.id.clPushTitleArea:
                openServerList();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the server list with the same slide-in transition used for registration.
     */
    private void openServerList() {
        Intent serverListIntent = new Intent(hostActivity, ServerListActivity.class);
        startActivityForResult(serverListIntent, Constants.SERVER_LIST);
        hostActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_no);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops fingerprint listening while the fragment is paused. onResume starts it again
        // through startManualVerification if a push is still pending.
        if(settingsStore.isFingerprintEnabled() && null != fingerprintHelper) {
            fingerprintHelper.cancelAuthentication();
            fingerprintHelper.setCallbackEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // profile is set only by handlePushData, and only for a push whose sn matched a stored
        // profile. So fingerprint listening resumes only for a matched push.
        if((pendingPushStore.getCurrentPush() != null) && settingsStore.isFingerprintEnabled() && profile != null) {
            startManualVerification();
        }

        // Moves every queued push into the history before the screen is redrawn.
        syncPendingPushes();

        if(profileStore.getSelectedProfile() != null) {

            Profile selectedProfile = profileStore.getSelectedProfile();

            // The manual fetch controls appear only when the profile has a URL to query and no
            // push is being handled. Without a URL they are hidden.
            if(selectedProfile.getPgUrl() != null && selectedProfile.getPgUrl().length() > 0) {
                if(pushData == null && pendingAction == null) {
                    manualArea.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.VISIBLE);
                    tryToGetPushButton.setVisibility(View.VISIBLE);
                }
            }else {
                manualArea.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
                tryToGetPushButton.setVisibility(View.GONE);
            }

            String server = getResources().getString(R.string.server);
            serverNameText.setText(server + selectedProfile.getFullName());

            // With no push in progress, the content area shows one of three things: the newest
            // record, a centred info text, or the enable prompt. Which one depends on the
            // profile's push state and hasPushRecords.
            if(pushData == null && pendingAction == null) {
                if(profileStore.getSelectedProfile().isEnablePush()) {

                    if(hasPushRecords) {
                        showPushRecord();
                    }else {
                        // The content layout is looked up in the activity rather than in this
                        // fragment's root view.
                        ConstraintLayout pushContentView = hostActivity.findViewById(R.id.clPushContent);

                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(pushContentView);
                        constraintSet.setVerticalBias(R.id.tvPushInfo, 0.5f);
                        constraintSet.applyTo(pushContentView);
                    }
                }else {
                    showEnablePushState();
                }
            }
        }
    }

    /**
     * The loop reads the front of the list each pass. For example, with count 3: pass 0 gives
     * index 0; after one removal the size is 2, so pass 1 gives 1-(3-2)=0; pass 2 gives 2-(3-1)=0.
     * Each entry is added to history before it is removed from the queue.
     */
    private void syncPendingPushes() {
        int count = pendingPushStore.getPushes().size();
        for(int i = 0; i < count; i++) {
            // entries are removed while looping, so the index is shifted by the number already removed
            int index = i - (count - pendingPushStore.getPushes().size());
            PushData pending = pendingPushStore.getPushes().get(index);
            pushHistory.addRecord(pending);
            pendingPushStore.removePush(pending);
        }
    }

    /**
     * Looks up every view and registers this fragment as their click listener. It also adds a
     * light progress circle at a time when maxProgress and remainingProgress are still 0.
     */
    private void bindViews(View rootView) {

        registerButton = rootView.findViewById(R.id.ibRegister);
        pushInfoText = rootView.findViewById(R.id.tvPushInfo);
        tipText = rootView.findViewById(R.id.tvTip);
        yesButton = rootView.findViewById(R.id.btnYes);
        noButton = rootView.findViewById(R.id.btnNo);
        fingerNoButton = rootView.findViewById(R.id.btnFingerNo);
        enablePushButton = rootView.findViewById(R.id.btnEnablePush);
        tryToGetPushButton = rootView.findViewById(R.id.btnTryToGetPush);

        pressFingerIcon = rootView.findViewById(R.id.ivPressFinger);
        recordStatusIcon = rootView.findViewById(R.id.ivRecordStatus);
        confirmView = rootView.findViewById(R.id.cvConfirm);

        loadingBar = rootView.findViewById(R.id.pbLoading);
        pushBar  = rootView.findViewById(R.id.rlPushBar);

        manualArea  = rootView.findViewById(R.id.llManualArea);
        serverNameText  = rootView.findViewById(R.id.tvSelected);

        pushTitleArea = rootView.findViewById(R.id.clPushTitleArea);
        pushTitleText = rootView.findViewById(R.id.tvPushTitle);
        pressFingerTitleText = rootView.findViewById(R.id.tvPressFingerTitle);
        timeRecordText = rootView.findViewById(R.id.tvTimeRecord);

        logoView = rootView.findViewById(R.id.ivLogo);

        showProgressView(false);

        registerButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        fingerNoButton.setOnClickListener(this);
        enablePushButton.setOnClickListener(this);
        tryToGetPushButton.setOnClickListener(this);
        pushTitleArea.setOnClickListener(this);

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The counter reaches 9 after nine taps, so the tenth tap opens a dialog with the
                // stored push id and any pending replacement id. Dismissing the dialog resets the
                // counter.
                if(logoTapCount > 8) {
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(hostActivity);
                    String pushId = preference.getString("PREF_PUSH_ID", null);
                    String newPushId = preference.getString("NEW_PUSH_ID", null);

                    String message = "";

                    if(pushId != null) {
                        message = "now save：" + pushId;
                    }

                    if(newPushId != null) {
                        message += "\n\nwill update：" + newPushId;
                    }

                    dialogHelper.showDialog("Push ID", message, (dialog, which) -> {
                        logoTapCount = 0;
                    }, false);

                }else {
                    logoTapCount ++;
                }
            }
        });
    }

    /**
     * Creates a new countdownTimer on each call. If the store holds a current push, it either
     * rejects the push as already answered or shows it: it starts the countdown, locks the
     * register and server buttons, and hides the manual fetch area. Called from onCreateView and
     * again after a manual fetch.
     */
    private void loadPendingPush() {
        countdownTimer = new DelayedTask(countdownTask);

        LocationHelper.getLastLocation(hostActivity);

        if(pendingPushStore.getCurrentPush() != null) {
            pushData = pendingPushStore.getCurrentPush();

            PushData storedRecord  = pushHistory.findRecord(pushData);

            if(storedRecord != null && !storedRecord.getStatus().equals("timeout")) {//已有這筆資料,不是timeout的狀況
                // The dialog clears the current push and returns to idle. The early return means
                // no countdown starts and handlePushData is skipped.
                dialogHelper.showDialog(R.string.this_push_has_been_manually_verified, (dialog, which) -> {
                    countdownTimer.cancel();
                    pendingPushStore.setCurrentPush(null);
                    resetUi();
                    dialog.dismiss();
                });
                return;
            }
            // Only manual pushes start fingerprint listening here. startManualVerification needs
            // pushData, which is already set, but not profile.
            if(pushData.isManual() && settingsStore.isFingerprintEnabled()) {
                startManualVerification();
            }

            handlePushData();

            // Starts the tick loop, and each tick reschedules itself with a delay of 1000 ms.
            countdownTimer.post();

            registerButton.setEnabled(false);
            pushTitleArea.setEnabled(false);
            manualArea.setVisibility(View.INVISIBLE);

            tipText.setVisibility(View.INVISIBLE);
            tryToGetPushButton.setVisibility(View.INVISIBLE);

            // With fingerprint enabled, the Yes and No buttons give way to the fingerprint prompt
            // and its own cancel button. For a push that has already timed out, the prompt stays
            // hidden as well.
            if(settingsStore.isFingerprintEnabled()) {
                if(!pushData.isTimeout()) {
                    pressFingerIcon.setVisibility(View.VISIBLE);
                    pressFingerTitleText.setVisibility(View.VISIBLE);
                    fingerNoButton.setVisibility(View.VISIBLE);
                }
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds the push to history. If the latest history record is a different push, earlier failed
     * pushes are uploaded and the response is imported. The push is then matched to a profile by
     * sn, and that profile becomes selected and gets the push URL. Unless the push has timed out,
     * the countdown and the Yes and No buttons are set up.
     */
    private void handlePushData() {

        pushHistory.addRecord(pushData);

        PushData latestPush = pushHistory.getLatestRecord();
        if(latestPush != null && !latestPush.getPgId().equals(pushData.getPgId())) {
            pendingPushStore.uploadFailedPushes(latestPush, profileStore.getProfiles(), response -> {
                pushHistory.importRecords(response);
            });
        }

        profile = profileStore.findProfileBySn(pushData.getSn());
        if(profile != null) {
            profileStore.saveSelectedProfile(profile);
            profile.setPgUrl(pushData.getUrl());
            profileStore.updateProfile(profile);
        }

        if(profile == null) {
            showMatchFailedDialog();
        }else if(!profile.isEnablePush() && profile.isSandEnablePush()) {
            profile.setEnablePush(true);
            profileStore.updateProfile(profile);
            ((MainActivity) hostActivity).onRefresh();
        }

        // A push that has already timed out keeps the old countdown values and skips the answer
        // controls.
        if(pushData.isTimeout()) {
            return;
        }

        // Example: on first load remainingProgress is 0, so if currentTime gives 60 and
        // timeInBackground gives 15, remaining becomes 45. If remainingProgress already equals 60,
        // it restarts at 60.
        maxProgress = pushData.currentTime();

        if(remainingProgress != pushData.currentTime()) {
            remainingProgress = maxProgress - pushData.timeInBackground();

        }else {
            remainingProgress = maxProgress;
        }

        // The old circle is removed before a dark one is added, so only one circle exists,
        // carrying the new max and remaining values.
        pushBar.removeView(progressView);
        showProgressView(true);

        pushTitleText.setText(pushData.getTitle(hostActivity));
        pushInfoText.setText(pushData.getLocalizable(getActivity(), true));

        manualArea.setVisibility(View.GONE);
        tryToGetPushButton.setVisibility(View.INVISIBLE);
        tipText.setVisibility(View.INVISIBLE);

        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles push registration for the selected profile. If a registration is pending, it sends a
     * cancel request. Otherwise it obtains a token, stores it on the profile and uploads it. Both
     * success paths flip the flag through toggleSandEnablePush, and request failures come back
     * through the ResultListener methods.
     */
    private void enablePush() {

       if(isNetworkAvailable()) {
           enablePushButton.setVisibility(View.GONE);
           loadingBar.setVisibility(View.VISIBLE);
           loadingBar.setIndeterminate(true);

           Profile selectedProfile = profileStore.getSelectedProfile();

           PushRegistrar tokenRegister = new PushRegistrar(hostActivity);

           if(selectedProfile.isSandEnablePush()) {

               JsonRequestTask postTask = tokenRegister.buildCancelRequest(selectedProfile);
               postTask.setCodeKey("returnCode");
               postTask.setMessageKey("msg");

               postTask.setListener(this);
               postTask.setSuccessCallback(response -> {
                   toggleSandEnablePush(selectedProfile);
               });

               postTask.execute();

           }else {

               // Getting the token is asynchronous, so the upload request is built only inside the
               // success listener, after the token is set on the profile.
               Task<String> tokenTask = tokenRegister.registerPushToken();
               tokenTask.addOnSuccessListener(new OnSuccessListener<String>() {
                   @Override
                   public void onSuccess(String token) {
                       selectedProfile.setPushId(token);
                       JsonRequestTask postTask = tokenRegister.createUploadRequest(selectedProfile);

                       postTask.setCodeKey("returnCode");
                       postTask.setMessageKey("msg");

                       // PushFragment.this is needed because plain this here refers to the
                       // anonymous listener, not the fragment.
                       postTask.setListener(PushFragment.this);
                       postTask.setSuccessCallback(new JsonRequestTask.SuccessCallback() {
                           @Override
                           public void onSuccess(JSONObject response) {
                               toggleSandEnablePush(selectedProfile);
                           }
                       });

                       postTask.execute();
                   }
               });

               tokenTask.addOnFailureListener((Exception exception) -> {

                   String message = getString(R.string.fcm_failed);
                   String error = "unknown";

                   // A SERVICE_NOT_AVAILABLE message is reported as -1, other messages are shown
                   // as they are, and a null message stays unknown. For example, a message of
                   // timeout appends (timeout) to the failure text.
                   if(exception.getLocalizedMessage() != null) {
                       if (exception.getLocalizedMessage().equals("SERVICE_NOT_AVAILABLE")) {
                           error = "-1";
                       } else {
                           error = exception.getLocalizedMessage();
                       }
                   }

                   message += "(" + error +")";

                   dialogHelper.showDialog(message, null);
                   showEnablePushState();
               });
           }

       }else {

           dialogHelper.showDialog(R.string.open_internet_connection, (dialog, which) -> {
               dialog.dismiss();
           }, false);

       }
    }

    /**
     * Flips the pending flag, saves the profile and redraws the enable prompt, whose text and
     * button label follow the new value of the flag.
     */
    private void toggleSandEnablePush(Profile profile) {

        if(!profile.isSandEnablePush()) {
            profile.setSandEnablePush(true);

        }else {
            profile.setSandEnablePush(false);
        }
        profileStore.updateProfile(profile);


        showEnablePushState();
    }

    /**
     * With the pending flag set, the info text shows the waiting message and the button reads
     * cancel. Otherwise the text says push is not enabled and the button offers to enable it. Both
     * fill in the profile's full name and short sn.
     */
    private void showEnablePushState() {
        enablePushButton.setVisibility(View.VISIBLE);

        loadingBar.setVisibility(View.GONE);
        loadingBar.setIndeterminate(false);

        if(profileStore.getSelectedProfile().isSandEnablePush())
        {
            String format = getString(R.string.wait_enable_info, profileStore.getSelectedProfile().getFullName(), profileStore.getSelectedProfile().getShortSn());
            pushInfoText.setText(format);

            enablePushButton.setVisibility(View.VISIBLE);
            enablePushButton.setText(getString(R.string.cancel));

        }else {
            String format = getString(R.string.not_enable_yet, profileStore.getSelectedProfile().getFullName(), profileStore.getSelectedProfile().getShortSn());
            pushInfoText.setText(format);

            enablePushButton.setVisibility(View.VISIBLE);
            enablePushButton.setText(R.string.i_want_enable);
        }
    }

    /**
     * Shows the newest record: sorts the history by request time in ascending order, takes the
     * last element, and formats its receive and check times. Timeout and not arrived records show
     * only the receive time, and the status icon uses the timeout image for any status other than
     * confirm or cancel.
     */
    private void showPushRecord() {
        if(pushHistory.getRecords().size() != 0) {
            // Static, so it is shared by every instance. It is only ever set to true.
            hasPushRecords = true;
            List<PushData> sortedRecords = pushHistory.getRecords();
            Collections.sort(sortedRecords, new Comparator<PushData>() {
                @Override
                public int compare(PushData lhs, PushData rhs) {
                    return lhs.getRequestTime() > rhs.getRequestTime() ? 1 : -1;
                }
            });

            // After the ascending sort, index size-1 is the record with the largest request time.
            PushData history = pushHistory.getRecords().get(sortedRecords.size() - 1);

            Date receiveDate = new Date(history.getReceiveTime());
            Date checkDate = new Date(history.getCheckTime());

            // Uses the device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String receiveFormattedDate = sdf.format(receiveDate);
            String checkFormattedDate = sdf.format(checkDate);

            // This check comes before getActivity and getString, which need the fragment to be
            // attached.
            if(!isAdded()) {
                return;
            }

            String localizable = history.getLocalizable(getActivity(), true);

            String server = getResources().getString(R.string.server);
            serverNameText.setText(server + profileStore.getSelectedProfile().getFullName());

            pushTitleText.setText(history.getTitle(hostActivity));

            timeRecordText.setVisibility(View.VISIBLE);

            if(history.getStatus().equals("timeout") || history.getStatus().equals("not arrived")) {
                pushInfoText.setText(localizable);
                String receiveTime = getString(R.string.receive_time, receiveFormattedDate);
                timeRecordText.setText(receiveTime);
            }else {
                pushInfoText.setText(localizable);
                String receiveTime = getString(R.string.receive_time, receiveFormattedDate);
                String checkTime = getString(R.string.check_time, checkFormattedDate);
                timeRecordText.setText(receiveTime + "\n" + checkTime);
            }

            recordStatusIcon.setVisibility(View.VISIBLE);
            if (history.getStatus().equals("confirm")) {
                recordStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.push_confirm, null));
            }else if(history.getStatus().equals("cancel")) {
                recordStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.push_cancel, null));
            }else {
                recordStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.record_timeout, null));
            }

        }else {

            // With no records, a smaller placeholder text is shown and centred vertically with a
            // bias of 0.5.
            if(!isAdded()) {
                return;
            }

            pushInfoText.setTextSize(16f);
            pushInfoText.setText(R.string.no_push_record);

            ConstraintLayout pushContentView = hostActivity.findViewById(R.id.clPushContent);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(pushContentView);
            constraintSet.setVerticalBias(R.id.tvPushInfo, 0.5f);
            constraintSet.applyTo(pushContentView);
        }
    }

    /**
     * Creates a new authenticator on each call and starts listening only when the hardware is
     * available, using the push title and message as the prompt. Results arrive in onSucceeded,
     * onFailed, onHelp and onError.
     */
    private void startManualVerification() {

        fingerprintHelper = new FingerprintAuthenticator(hostActivity);
        fingerprintHelper.setListener(this);

        if (fingerprintHelper.isFingerprintAvailable()) {

            String fingerprintTitle = pushData.getTitle(hostActivity);
            String fingerprintMessage = pushData.getMessage();

            fingerprintHelper.setCallbackEnabled(true);
            fingerprintHelper.startAuthentication(fingerprintTitle, fingerprintMessage, false);
        }
    }

    /**
     * Runs when no stored profile has the push's sn. Fingerprint listening stops, and on dismiss a
     * push that is still current is sent as a cancel.
     */
    private void showMatchFailedDialog() {
        final String title = getResources().getString(R.string.match_failed_title);
        final String msg = getResources().getString(R.string.match_failed);

        if(settingsStore.isFingerprintEnabled() && fingerprintHelper != null) {
            fingerprintHelper.cancelAuthentication();
        }

        dialogHelper.showDialog(title, msg, (dialog, which) -> {
            if(pendingPushStore.getCurrentPush() != null) {
                pendingAction = "cancel";
                sendPushAction(pushData.getUrl(), pushData.cancelData());
            }
            dialog.dismiss();
        }, false);
    }

    /**
     * Below API 23 it checks whether the active NetworkInfo is connected. From API 23 on it needs
     * an active network whose capabilities include Wi-Fi, cellular, Bluetooth or Ethernet
     * transport, and any other transport alone returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected())
                return true;
            else
                return false;

        } else {

            Network network = connMgr.getActiveNetwork();
            if (network == null)
                return false;
            NetworkCapabilities nc = connMgr.getNetworkCapabilities(network);

            if(nc == null)
                return false;
            else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ){
                return true;
            }
            return false;
        }
    }

    /**
     * A missing or empty id shows the data-lost text with the suffix -1. fetchUnverifiedPush uses
     * -2 for a missing sn, so the suffix shows which value was absent.
     */
    private void retrieveStoredPushId() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        String pushId = preference.getString("PREF_PUSH_ID", null);

        if(pushId == null || pushId.length() == 0) {
            DialogHelper dialogHelper = new DialogHelper(hostActivity);
            dialogHelper.showDialog(getString(R.string.data_lost) + "-1", (dialog, which) -> {
                dialog.dismiss();
            });

        }else {
            fetchUnverifiedPush(pushId);
        }
    }

    /**
     * Posts a form body to the selected profile's push URL. For example, sn A1 and id X give
     * operation=get_unverified_push&sn=A1&pushId=X. A returned push is handed to
     * handleUnverifiedPushJson, and errors go to showPushErrorDialog.
     */
    private void fetchUnverifiedPush(String pushId) {
        Profile profile = profileStore.getSelectedProfile();

        String sn = profile.getSn();

        if(sn == null) {
            DialogHelper dialogHelper = new DialogHelper(hostActivity);
            dialogHelper.showDialog(getString(R.string.data_lost) + "-2", (dialog, which) -> {
                dialog.dismiss();
            });

        }else {
            String url = profile.getPgUrl();

            if(url == null || url.length() == 0) {
                showErrorMessage(R.string.manually_url_error);

            }else {
                String content = "operation=get_unverified_push";
                        content += "&sn=" + sn;
                        content += "&pushId=" + pushId;

                JsonRequestTask postTask = new JsonRequestTask(url, content);

                postTask.setCodeKey("code");
                postTask.setMessageKey("message");

                // The first callback re-enables the button, hides the spinner and restores the
                // status icon, reversing the busy state set just after start below.
                postTask.start(new JsonRequestTask.StartCallback() {
                    @Override
                    public void onStart() {
                        tryToGetPushButton.setEnabled(true);
                        loadingBar.setVisibility(View.INVISIBLE);
                        loadingBar.setIndeterminate(false);

                        if(hasPushRecords) {
                            recordStatusIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }, new JsonRequestTask.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        handleUnverifiedPushJson(response);
                    }
                }, new JsonRequestTask.ErrorCallback() {
                    @Override
                    public void onError(int errorCode, String message) {
                        showPushErrorDialog(errorCode, message);
                    }
                });

                // The busy state is applied right after the request starts. The record icon is
                // hidden only if one was shown.
                tryToGetPushButton.setEnabled(false);
                loadingBar.setVisibility(View.VISIBLE);
                loadingBar.setIndeterminate(true);

                if(hasPushRecords) {
                    recordStatusIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void showErrorMessage(int messageId) {
        DialogHelper dialogHelper = new DialogHelper(hostActivity);
        dialogHelper.showDialog(messageId, (dialog, which) -> {
            dialog.dismiss();
        });
    }

    /**
     * Builds a manual PushData from pushTitle and pushContent, makes it the current push and
     * reruns loadPendingPush. A fetched push therefore takes the same display path as a delivered
     * one. A missing key raises JSONException, which is only printed.
     */
    private void handleUnverifiedPushJson(JSONObject response) {

        try {
            String pushTitle = response.getString("pushTitle");
            String pushContent = response.getString("pushContent");
            PushData manualPush = new PushData(pushTitle, pushContent);
            manualPush.setManual(true);
            pendingPushStore.setCurrentPush(manualPush);
            timeRecordText.setText("");
            recordStatusIcon.setVisibility(View.INVISIBLE);

            loadPendingPush();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, code 500 with message Busy gives 500：Busy with a full-width colon, and a null
     * message leaves just 500.
     */
    private void showConfirmDialog(String code, String message, DialogInterface.OnClickListener listener) {
        String text = message != null ? code + "：" + message : code;
        dialogHelper.showDialog(text, listener);
    }

    /**
     * From API 23 this cancels every notification the app has posted; on older versions it does
     * nothing.
     */
    private void cancelNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager =
                    hostActivity.getSystemService(NotificationManager.class);
            notificationManager.cancelAll();
        }
    }

    /**
     * Hides every answer control and stops both the countdown and the fingerprint callbacks, so no
     * second answer or timeout can follow. It then posts the content to the push URL. On success
     * the chosen action is recorded and the server's records are imported. Failures arrive through
     * the ResultListener methods because this fragment is passed as the listener.
     */
    private void sendPushAction(String url, String content) {
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.setIndeterminate(true);

        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        pressFingerIcon.setVisibility(View.INVISIBLE);
        pressFingerTitleText.setVisibility(View.INVISIBLE);
        fingerNoButton.setVisibility(View.INVISIBLE);

        countdownTimer.cancel();

        if(settingsStore.isFingerprintEnabled()) {
            fingerprintHelper.setCallbackEnabled(false);
        }

        JsonRequestTask sendResultTask = new JsonRequestTask(url, content,
                "code", "message", this,
                new JsonRequestTask.SuccessCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        //對方server收到我手機傳送狀況
                        sendPendingAction();
                        // The action is recorded before importing, so the local status is set even
                        // if the import changes the history.
                        pushHistory.importRecords(response);
                    }
                });

        sendResultTask.execute();

        cancelNotifications();
    }

    /**
     * Four known codes map to localised text. Any other code shows Error, the message and the
     * code; for example, 500 and Busy give Error:Busy(500).
     */
    private void showPushErrorDialog(int errCode, String message) {
        String errorMessage = "Error:" + message + "(" + errCode + ")";

        switch(errCode) {
            case 66001:
                errorMessage = getString(R.string.manually_error_66001);
                break;
            case 66002:
                errorMessage = getString(R.string.manually_error_66002);
                break;
            case 66003:
                errorMessage = getString(R.string.manually_error_66003);
                break;
            case 66303:
                errorMessage = getString(R.string.error_66303);
                break;
        }

        DialogHelper dialogHelper = new DialogHelper(hostActivity);
        dialogHelper.showDialog(errorMessage , (dialog, which) -> {
            dialog.dismiss();
        });
    }

    //保存用戶action

    private void sendPendingAction() {
        // The status is stored every time; the animation plays only if isVisible() holds.
        recordPushStatus(pendingAction);

        if(isVisible()) {
            playResultAnimation(pendingAction);
        }
    }

    /**
     * Plays the red cancel animation for cancel and the green check for any other action. resetUi
     * then runs 1500 ms later on the looper of the calling thread.
     */
    private void playResultAnimation(String action) {

        if(action.equals("cancel")) {
            confirmView.setCheckColor(getResources().getColor(R.color.cancel_red, null));
            confirmView.animateCancel();
        }else {
            confirmView.setCheckColor(getResources().getColor(R.color.confirm_green, null));
            confirmView.animateCheckIn();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetUi();
            }
        }, 1500);
    }

    /**
     * Clears the current push, stamps the check time with the current time, sets the status,
     * writes the record back to history, and drops it from the pending queue. pushData must be
     * non-null.
     */
    private void recordPushStatus(String action) {

        pendingPushStore.setCurrentPush(null);

        pushData.setCheckTime(new Date().getTime());

        pushData.setStatus(action);
        pushHistory.updateRecord(pushData);
        pendingPushStore.removePush(pushData);
    }

    /**
     * Returns to idle: hides the check, swaps in a light progress circle, re-enables register and
     * the server list, shows the manual fetch controls and stops the countdown.
     */
    private void resetUi() {

        confirmView.hideCheck();

        pushBar.removeView(progressView);
        showProgressView(false);

        registerButton.setEnabled(true);
        pushTitleArea.setEnabled(true);

        tipText.setVisibility(View.VISIBLE);
        tryToGetPushButton.setVisibility(View.VISIBLE);
        manualArea.setVisibility(View.VISIBLE);

        countdownTimer.cancel();

        // With push enabled, the activity is initialised once if needed before the newest record
        // is shown. Otherwise the enable prompt returns.
        if(profileStore.getSelectedProfile().isEnablePush()) {
            if (!MainActivity.isInitialized()) {
                ((MainActivity) getActivity()).initialize();
            }

            showPushRecord();
        }else {
            showEnablePushState();
        }
    }

    /**
     * Builds a new circle on each call from the current max and remaining values. Callers remove
     * the previous one first, except bindViews, where none exists yet, because addView would
     * otherwise stack circles.
     */
    private void showProgressView(boolean isDark) {
        progressView = new ProgressCircleView(hostActivity, isDark);
        progressView.setMaxProgress(maxProgress);
        progressView.setProgress(remainingProgress);
        pushBar.addView(progressView);
    }

}
