/*
 * Throttles refreshes of cached data per model and event. One row per model name and event records
 * when that model was last refreshed, and shouldUpdate reports whether a refresh is due, stamping
 * the row whenever it answers yes. reset deletes the current event's rows, so every model is due
 * again. All static methods share one lazily fetched DAO and read the current event from
 * GlobalContents.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;

public class UpdateManager extends AbstractModel {

    public static final String ID_FIELD_NAME = "id";

    @DatabaseField(generatedId=true)
    private int id;

    @DatabaseField
    private int eventID;

    @DatabaseField
    private String model;

    @DatabaseField
    private long lastUpdate;

    /**
     * Cached for the process after the first successful lookup. If that lookup fails, it stays
     * null and the next call retries it.
     */
    private static Dao<UpdateManager, Integer> updateManagerDao = null;

    public UpdateManager(){

    }

    public UpdateManager(int eventID, String model, long lastUpdate){
        this.eventID = eventID;
        this.model = model;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Deletes every row for the current event, so the next shouldUpdate for any model finds no row
     * and returns true.
     */
    public static void reset(Context context){

        Dao <UpdateManager, Integer> updateManagerDao = getUpdateManagerDao(context);

        int eventID = GlobalContents.getGlobalContents(context).getCurrentEvent().getEventID();

        DeleteBuilder<UpdateManager, Integer> deleteBuilder = updateManagerDao.deleteBuilder();
        Where<UpdateManager, Integer> where = deleteBuilder.where();
        try {
            where.eq("eventID", eventID);
            deleteBuilder.setWhere(where);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private static Dao<UpdateManager, Integer> getUpdateManagerDao(Context context){
        if(updateManagerDao == null) {

            try {
                updateManagerDao = ContentHelper.getDbHelper(context).getUpdateManagerDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return updateManagerDao;
    }

    public static boolean shouldUpdate(String model, Context context){
        // Stays true when a SQLException occurs, so a failed lookup leads to a refresh.
        boolean shouldUpdate = true;

        Date date = new Date();

        try {
            Dao<UpdateManager, Integer> updateManagerDao = getUpdateManagerDao(context);


            QueryBuilder<UpdateManager, Integer> queryBuilder = updateManagerDao.queryBuilder();
            Where<UpdateManager, Integer> where = queryBuilder.where();

            int eventID = GlobalContents.getGlobalContents(context).getCurrentEvent().getEventID();
            where.eq("model", model).and().eq("eventID", eventID);

            // The lookup matches on the model name and the current event.
            UpdateManager updateManager = queryBuilder.queryForFirst();

            // A new row gets a lastUpdate equal to now, which sends it to the equality branch
            // below and makes the first call for a model return true.
            if(updateManager == null){
                updateManager = new UpdateManager(eventID, model, date.getTime());
            }

            // Update when more than ten minutes have passed, or when the record was just created
            if((date.getTime() - updateManager.lastUpdate) > 1000*60*10) {
                // Example: a lastUpdate 11 minutes ago gives 660000 ms, which is above 600000, so
                // the timestamp moves to now and true is returned. At exactly 600000 ms the check
                // fails and control falls through.
                updateManager.lastUpdate = date.getTime();
                updateManager.saveToBD(context);
            } else if((date.getTime() == updateManager.lastUpdate)){
                updateManager.saveToBD(context);
            } else {
                // Within the window, for example 5 minutes (300000 ms) after lastUpdate, nothing
                // is saved and false is returned.
                shouldUpdate = false;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return shouldUpdate;
    }


    /**
     * Inserts a new row with a generated id, or updates the existing row that has this id.
     */
    public void saveToBD(Context context) {

        Dao <UpdateManager, Integer> updateManagerDao = getUpdateManagerDao(context);

        try {
            updateManagerDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

}
