/*
 * Opens the single Room database file onehealth-requests.db; double-checked locking on the
 * volatile field builds it once, and passing the application context keeps the instance from
 * holding an activity.
 */
package com.example.onehealth.core.sync;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = QueuedRequest.class, version = 1, exportSchema = true)
public abstract class RequestQueueDatabase extends RoomDatabase {
    private static volatile RequestQueueDatabase instance;
    public abstract RequestQueueDao queue();
    public static RequestQueueDatabase get(Context context){
        if(instance == null) synchronized(RequestQueueDatabase.class){
            if(instance == null) instance = Room.databaseBuilder(context.getApplicationContext(), RequestQueueDatabase.class, "onehealth-requests.db").build();
        }
        return instance;
    }
}
