/*
 * Keeps battery-level alarms in shared preferences as one delimited string and rebuilds them as
 * objects. add and delete each call load, change the list and rewrite the whole string, and add
 * also bumps a stored counter that supplies the new id. Each record is id@level@flag and records
 * are joined by '~', so a flag must contain neither '@' nor '~'.
 */
package com.solvoza.charginganimation;

import java.util.ArrayList;

public class Alarm {

    private int id;
    private int level;

    public void setId(int id) {
        this.id = id;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    private String flag;

    public static void add(Alarm alarm){

        // Ids start at 1 and the counter only grows, so an id is not reused after delete: with a
        // stored 3, the new alarm gets 4.
        int currentId = MyApplication.prefs.getInt("alarmid", 0);

        currentId++;
        MyApplication.prefs.edit().putInt("alarmid",currentId).commit();

        ArrayList<Alarm> list = load();

        alarm.setId(currentId);

        list.add(alarm);

        // Two alarms serialize as 1@50@Y~4@20@N~. The trailing '~' is cut below, which cannot fail
        // because the list holds at least the new alarm.
        String lineAlarms = "";
        for(Alarm a : list){
            lineAlarms += a.getId() +"@"+
                    a.getLevel() +"@"+
                    a.getFlag() +"~" ;
        }
        lineAlarms = lineAlarms.substring(0,lineAlarms.length() - 1);
        MyApplication.prefs.edit().putString("commaseparateAlarms",lineAlarms).commit();

    }

    public static void delete(int alarmId){
        ArrayList<Alarm> list = load();

        String lineAlarms = "";
        for(Alarm a : list){
            if(a.getId() != alarmId){
                lineAlarms += a.getId() +"@"+
                        a.getLevel() +"@"+
                        a.getFlag() +"~" ;
            }
        }
        // When every alarm is removed the string stays empty, so a later load returns an empty
        // list.
        if(lineAlarms.length() > 2) {
            lineAlarms = lineAlarms.substring(0, lineAlarms.length() - 1);
        }
        MyApplication.prefs.edit().putString("commaseparateAlarms",lineAlarms).commit();

    }


    public static ArrayList<Alarm> load(){

        ArrayList<Alarm> list = new ArrayList<>();
        String lineAlarms = MyApplication.prefs.getString("commaseparateAlarms", "");
        if(lineAlarms.length() > 0){
            String[] allAlarms = lineAlarms.split("~");
            for(String a: allAlarms){
                // Empty pieces are skipped. A piece without three '@' parts, or with a non-numeric
                // id or level, throws instead.
                if(a.length() > 1) {
                    String[] alarmParts = a.split("@");
                    Alarm obj = new Alarm();
                    obj.setId(Integer.valueOf(alarmParts[0]));
                    obj.setLevel(Integer.valueOf(alarmParts[1]));
                    obj.setFlag(alarmParts[2]);
                    list.add(obj);
                }
            }
        }

        return list;

    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getFlag() {
        return flag;
    }
}
