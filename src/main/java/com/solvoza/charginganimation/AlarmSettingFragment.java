/*
 * Dialog for creating battery-level alarms and listing the saved ones. onCreateView wires a 0–100
 * seek bar, a yes/no radio choice and the list, which it fills from Alarm.load. The add view turns
 * the current choices into an Alarm, saves it through Alarm.add, then reloads the whole list into
 * a new adapter so the entry appears with its assigned id. Done only closes the dialog.
 */
package com.solvoza.charginganimation;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmSettingFragment extends DialogFragment implements View.OnClickListener {

    private Button  doneButton;
    private LinearLayout addButton;
    private ListView listAlarms;
    private TextView levelTxt;
    private RadioButton yesRadio;
    private SeekBar levelSeek;
    private AlarmListAdapter alarmListAdapter;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDone:
                dismiss();
                break;
            case R.id.viewAdd:
                Alarm alarm = new Alarm();
                // The seek bar's progress, capped at 100 in onCreateView, becomes the level. A
                // checked yes radio gives flag "Y", otherwise "N".
                alarm.setLevel(levelSeek.getProgress());
                alarm.setFlag(yesRadio.isChecked() ? "Y" : "N");
                Alarm.add(alarm);

                // Reloading from preferences instead of appending to the old adapter shows the
                // list in stored order with the id that add assigned.
                ArrayList<Alarm> alarmList = Alarm.load();
                alarmListAdapter = new AlarmListAdapter(getActivity(),alarmList);
                listAlarms.setAdapter(alarmListAdapter);

                // If progress was not already 0, setProgress fires onProgressChanged, which
                // replaces this "0" with the full label ending in 0.
                levelTxt.setText("0");
                levelSeek.setProgress(0);

                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.alarm_setting_dialog, container, false);
        getDialog().setTitle(getString(R.string.app_name));

        levelSeek = (SeekBar) rootView.findViewById(R.id.seekLevel);
        levelSeek.setMax(100);
        // Starts at 50 to match the initial label below; the listener then keeps the label in step
        // with every progress change.
        levelSeek.setProgress(50);
        levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                levelTxt.setText("Set Battery level for alarm : " +progress);

            }
        });

        yesRadio = (RadioButton)rootView.findViewById(R.id.rdYes);
        // Yes is preselected, so an alarm added without touching the radios gets flag "Y".
        yesRadio.setChecked(true);

        doneButton = (Button)rootView.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(this);
        addButton = (LinearLayout)rootView.findViewById(R.id.viewAdd);
        addButton.setOnClickListener(this);

        levelTxt = (TextView)rootView.findViewById(R.id.txtLevel);
        levelTxt.setText("Set Battery level for alarm : 50");

        ArrayList<Alarm> alarmList = Alarm.load();

        alarmListAdapter = new AlarmListAdapter(getActivity(),alarmList);
        listAlarms = (ListView)rootView.findViewById(R.id.listAlarm);
        listAlarms.setAdapter(alarmListAdapter);

        return rootView;


    }
}
