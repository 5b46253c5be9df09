/*
 * Saves a map of task names to long values as one string under the key task in the private
 * preferences file ENV; loadTasks reads it back into a new HashMap. Entries are written as
 * name:value joined by commas, so {a=5, b=7} becomes a:5,b:7. For the round trip to work, names
 * must not contain a colon or a comma.
 */
package com.lanrevan.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class TaskStorage {
    public static final String PREFS_NAME = "ENV";
    
    public static void saveTasks(Context context, Map<String,Long> registerTasks) {
        StringBuffer buffer = new StringBuffer();
        for (String key : registerTasks.keySet()){
            buffer.append(key+":"+registerTasks.get(key)+",");
        }
        
        // An empty map is saved too, so removed tasks do not come back on the next load.
        if(buffer.length()>0){
            // Drops the comma after the last entry.
            buffer.deleteCharAt(buffer.length()-1);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putString("task", buffer.toString());
        
        // commit writes synchronously before returning.
        editor.commit();

    }

    public static Map<String, Long> loadTasks(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String tasks = prefs.getString("task","");
        
        Map<String,Long> registerTasks  = new HashMap<String,Long>();
        String[] taskList = tasks.split(",");
        for(String task :taskList){
            String[] value =task.split(":");
            // 跳过没有值的条目(如未保存过任务时的空串)
            if (value.length < 2) {
                continue;
            }
            // Only the first two parts are used. A value that is not a valid long throws
            // NumberFormatException, which is not caught here.
            registerTasks.put(value[0],Long.parseLong(value[1]));
        }
        
        return registerTasks;
    }
}
