/*
 * Shows the state of a Bluetooth device's recorder and lets the user control it. Once the host
 * activity exists, initButtonBarListener looks up the status text, logo and buttons through that
 * activity. It wires each button to send a control flag through mBluetoothControl, which comes
 * from BaseContainerFragment. updatePlayingInfo reads the device's current play status byte and
 * redraws text, logo and button state from it, so it relies on those view fields having been
 * assigned first. When the view is torn down, any open dialogs held statically by MainTaskActivity
 * are closed.
 */
package com.jieli.subFragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.R;

/**
 * 录音箱UI处理界面
 *
 */
public class SubRecorderFragment extends BaseContainerFragment {

    /*按钮区空间定义*/
    private Button mButtonPlayPause;
    /**
     * Enabled only in states 2, 3 and 8, and disabled in idle state 1.
     */
    private Button mButtonStop;
    private Button btn_mic_rec_play;
    private View btn_rec_play;

    private ImageView mImageViewForLogo;
    private TextView mTextViewForStatus;

    private View mFragmentContainerView;

    /**
     * Assigned in initButtonBarListener; its flags decide which optional buttons are visible.
     */
    private MyApplication mApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity, which works here because the layout inflated in
        // onCreateView is attached by now.
        initButtonBarListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.record_layout, container, false);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void updatePlayingInfo(final Object obj) {

        // The status is read fresh from mBluetoothControl on every call; the obj argument does not
        // affect the result.
        byte play_status = mBluetoothControl.getDevicePlayStatus();

        // device play status codes
        switch (play_status) {
            case 1://idle

                mTextViewForStatus.setText(R.string.mTextViewForStatus_free);
                mImageViewForLogo.setBackgroundResource(R.drawable.img_record_normal);
                mButtonPlayPause.setBackgroundResource(R.drawable.button_playing_play);
                mButtonPlayPause.setEnabled(true);
                // In idle state nothing is running, so Stop is disabled while play/pause shows the
                // play icon.
                mButtonStop.setEnabled(false);
                break;
            case 2://Recording
                mImageViewForLogo.setBackgroundResource(R.drawable.img_record_logo_activity);
                mTextViewForStatus.setText(R.string.mTextViewForStatus_recording);
                mButtonPlayPause.setBackgroundResource(R.drawable.button_playing_pause);
                mButtonPlayPause.setEnabled(true);
                mButtonStop.setEnabled(true);
                break;
            case 3://Pause
                mImageViewForLogo.setBackgroundResource(R.drawable.img_record_normal);
                mTextViewForStatus.setText(R.string.mTextViewForStatus_pause);
                mButtonPlayPause.setBackgroundResource(R.drawable.button_playing_play);
                mButtonPlayPause.setEnabled(true);
                mButtonStop.setEnabled(true);
                break;
            // Prepare changes only the text; the logo and buttons keep whatever the previous
            // status set.
            case 0://Prepare
                mTextViewForStatus.setText(R.string.mTextViewForStatus_prepare);
                break;

            // For example, status 8 shows the save text and the play icon, and leaves both buttons
            // enabled.
            case 8://Save

                mImageViewForLogo.setBackgroundResource(R.drawable.img_record_normal);
                mTextViewForStatus.setText(R.string.mTextViewForStatus_save);
                mButtonPlayPause.setBackgroundResource(R.drawable.button_playing_play);

                mButtonPlayPause.setEnabled(true);
                mButtonStop.setEnabled(true);
                break;
            // Unrecognised status codes leave the whole UI as it was.
            default:
                break;
        }


    }


    private void initButtonBarListener() {

        mTextViewForStatus = (TextView) getActivity().findViewById(R.id.tv_playing_record_status);

        mImageViewForLogo = (ImageView) getActivity().findViewById(R.id.img_playing_record_logo);

        mButtonPlayPause = (Button) getActivity()
                .findViewById(R.id.btn_playing_record_playpause);

        btn_mic_rec_play = (Button) getActivity()
                .findViewById(R.id.btn_mic_rec_play);

        mButtonPlayPause.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The status is re-read at click time, so the command matches the device's current
                // state rather than the last one drawn. Statuses 0 and 8 and any other value send
                // nothing.
                byte play_status = mBluetoothControl.getDevicePlayStatus();
                if (play_status == 1) {//idle: start recording
                    mBluetoothControl
                            .tryToSendControlCmd(Flags.CONTROL_FLAG_PREV);
                } else if (play_status == 2
                        || play_status == 3) {//recording or paused: toggle play/pause
                    mBluetoothControl
                            .tryToSendControlCmd(Flags.CONTROL_FLAG_PLAYPAUSE);
                }

            }
        });

        mButtonStop = (Button) getActivity().findViewById(R.id.btn_playing_record_stop);

        mButtonStop.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                // stop recording
                mBluetoothControl
                        .tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_SAVE);
            }
        });
        mApplication = ((MyApplication) getActivity()
                .getApplication());

        // The mic playback button is shown only when the application's match-version flag is true;
        // otherwise it is removed from layout with GONE.
        if(mApplication.getMatchVersionFlag()){
            btn_mic_rec_play.setVisibility(View.VISIBLE);
        }
        else{
            btn_mic_rec_play.setVisibility(View.GONE);
        }

        btn_mic_rec_play.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                // play the recording made on the device's mic
                mBluetoothControl
                        .tryToSendControlCmd(Flags.CONTROL_FLAG_RECORD_PLAY);
            }
        });

        // Both volume buttons are looked up here because their visibility is set below.
        Button btn_vol_dec = (Button) getActivity()
                .findViewById(R.id.btn_playing_vol_dec);
        Button btn_vol_inc = (Button) getActivity()
                .findViewById(R.id.btn_playing_vol_inc);

        if (mApplication.getVolumeSeekbar()) {

            btn_vol_dec.setVisibility(View.GONE);
            btn_vol_inc.setVisibility(View.GONE);
        } else {

            btn_vol_dec.setVisibility(View.GONE);
            btn_vol_inc.setVisibility(View.GONE);
        }

    }

    public void onDestroyView() {

        // These dialogs are static fields on MainTaskActivity. Each one is checked for null and
        // isShowing before dismiss, so dialogs that were never created or are already closed are
        // skipped. This all runs before super.onDestroyView.
        if (MainTaskActivity.mInfoNoticeDialog != null && MainTaskActivity.mInfoNoticeDialog.isShowing()) {

            MainTaskActivity.mInfoNoticeDialog.dismiss();
        }
        if (MainTaskActivity.mDisconnectNoticeDialog != null && MainTaskActivity.mDisconnectNoticeDialog.isShowing()) {

            MainTaskActivity.mDisconnectNoticeDialog.dismiss();
        }
        if (MainTaskActivity.mExitDialog != null && MainTaskActivity.mExitDialog.isShowing()) {// exitdialog

            MainTaskActivity.mExitDialog.dismiss();
        }
        super.onDestroyView();

    }
}
